/*
 * Drives MainActivity under Robolectric against KaraokePc, which is started once on the port of
 * RtcLink.BASE with room 1234 and stopped after the class. press fakes a granted microphone that
 * blocks 20 ms per read and then presses connect. watch idles the main looper so that
 * runOnUiThread posts reach the views. The tests check the connected status and the PC's count
 * text, that nothing changes after destroy, and that an unknown room is reported.
 */
package vn.evdatix.karaokemic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import java.net.URI;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import pc.KaraokePc;

@RunWith(RobolectricTestRunner.class)
public class KaraokeMicTest {
    @BeforeClass
    public static void startPc() throws Exception {
        KaraokePc.start(URI.create(RtcLink.BASE).getPort(), "1234");
    }

    @AfterClass
    public static void stopPc() {
        KaraokePc.stop();
    }

    /** Starts the app with a microphone that gives a frame each 20 ms, types the code, presses "Kết nối". */
    static ActivityController<MainActivity> press(String room) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                // Pacing each read at 20 ms makes 50 frames take about one second.
                LockSupport.parkNanos(20_000_000);
                return size;
            }
        });
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        app.get().code.setText(room);
        app.get().connect.performClick();
        return app;
    }

    /** Runs the main looper till {@code done} or {@code ms} pass, printing the screen as it changes. */
    static void watch(MainActivity app, long ms, BooleanSupplier done) {
        String shown = "";
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            // Robolectric's main looper runs posted tasks only when idled, so without this call
            // the views never change.
            shadowOf(Looper.getMainLooper()).idle();
            String now = app.status.getText() + "\n" + app.pcText.getText();
            if (!now.equals(shown)) System.out.println(shown = now);
            LockSupport.parkNanos(50_000_000);
        }
    }

    @Test
    public void streamsToThePcAndShowsItsText_thenReportsNothingOnceDestroyed() {
        ActivityController<MainActivity> app = press("1234");
        MainActivity screen = app.get();
        String connected = "✓ Đã nối với máy tính (phòng 1234)";
        watch(screen, 30000, () -> screen.pcText.length() > 0);
        assertEquals(connected, screen.status.getText().toString());
        // KaraokePc replies after every 50th frame, so its first text names 50.
        assertEquals("Máy tính đã nhận 50 khung", screen.pcText.getText().toString());

        app.destroy();
        // A late status post would be drained here and fail the assert below.
        watch(screen, 1000, () -> false);
        assertEquals(connected, screen.status.getText().toString());
    }

    @Test
    public void unknownRoomIsReportedAndNothingIsSent() {
        MainActivity screen = press("999").get();
        watch(screen, 10000, () -> screen.status.getText().toString().startsWith("Không"));
        assertEquals("Không có phòng 999. Kiểm tra mã trên máy tính.", screen.status.getText().toString());
        // A new link that never connected must refuse to send.
        assertFalse(new RtcLink("999", screen).send(new byte[1], 1));
    }
}
