/*
 * Nothing here starts KaraokePc, so the room must be served elsewhere. The defaults are room 1234
 * and 20 seconds, and watch runs for the full time because done never fires.
 */
package vn.evdatix.karaokemic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start, hosted by Robolectric: joins room -Droom, prints the screen for -Dseconds. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        ActivityController<MainActivity> app = KaraokeMicTest.press(System.getProperty("room", "1234"));
        KaraokeMicTest.watch(app.get(), Long.getLong("seconds", 20) * 1000, () -> false);
        app.destroy();
    }
}
