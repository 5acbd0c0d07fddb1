package host;

import java.io.File;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: {@code host.Start [--tablet] [--json FILE] [ACTIONS_FILE|-]}. Runs the app under
 * Robolectric (PhoneHost or TabletHost) with the stand-in server, then the actions.
 */
public final class Start {

	private Start() {}

	public static void main(String[] args) {
		Class<?> host = PhoneHost.class;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--tablet")) {
				host = TabletHost.class;
			} else if (args[i].equals("--json") && i + 1 < args.length) {
				System.setProperty("host.json", new File(args[++i]).getAbsolutePath());
			} else if (args[i].startsWith("--")) {
				System.err.println("usage: start [--tablet] [--json FILE] [ACTIONS_FILE|-]");
				System.exit(2);
			} else {
				System.setProperty("host.actions", args[i].equals("-") ? "-" : new File(args[i]).getAbsolutePath());
			}
		}
		Result result = new JUnitCore().run(host);
		for (Failure f : result.getFailures()) {
			System.out.println("[host] the app stopped:");
			f.getException().printStackTrace(System.out);
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
