package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * One run of the start, inside a Robolectric host class: launches the app (with the JSON file of
 * the system property host.json as the admin extra, if set), then performs the actions read from
 * the file named by host.actions ("-" for stdin), printing what a person would see after each.
 */
final class Session {

	private Session() {}

	static void run() throws Exception {
		String json = System.getProperty("host.json", "");
		String actions = System.getProperty("host.actions", "");
		AppDriver d = AppDriver.launch(json.isEmpty() ? null : new String(Files.readAllBytes(Paths.get(json)), StandardCharsets.UTF_8));
		show(d, true);
		if (actions.isEmpty())
			return;
		InputStream in = actions.equals("-") ? System.in : new FileInputStream(actions);
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = r.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			String[] w = line.split("\\s+", 2);
			String arg = w.length > 1 ? w[1] : "";
			boolean dump = true;
			switch (w[0]) {
			case "tap": d.tap(arg); break;
			case "row": d.row(Integer.parseInt(arg)); break;
			case "pull": d.pull(!arg.equals("up")); break;
			case "menu": d.menu(); break;
			case "back": d.back(); break;
			case "share": d.share(); break;
			case "swipe": {
				String[] a = arg.split("\\s+", 2);
				d.swipe(!a[0].equals("right"), a.length > 1 ? a[1] : null);
				break;
			}
			case "notification": d.notification(!arg.equals("dismiss")); break;
			case "ring": d.ring(); break;
			case "wait": d.waitMs(Long.parseLong(arg)); break;
			case "dump": break;
			case "screenshot":
				d.screenshot(new File(arg));
				System.out.println("  (wrote " + arg + ")");
				dump = false;
				break;
			default:
				System.out.println("  unknown action; use tap <text or id>, row <n>, pull down|up, menu, back, share, swipe left|right [text or id], notification tap|dismiss, ring, wait <ms>, dump, screenshot <file>");
				continue;
			}
			show(d, dump);
		}
	}

	private static void show(AppDriver d, boolean dump) throws IOException {
		for (String e : d.events())
			System.out.println("  * " + e);
		if (dump)
			System.out.print(d.dump());
		System.out.flush();
	}
}
