package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start on a phone (run by host.Start; not a test). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHost {
	@Test
	public void run() throws Exception {
		Session.run();
	}
}
