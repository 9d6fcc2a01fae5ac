/*
 * Connects a phone microphone to a PC room. Pressing the button replaces any RtcLink with one for
 * the trimmed code and connects it on a new thread, and RtcLink reports back through onState and
 * onMessage. Each connected report starts a thread that reads 20 ms frames and sends them until
 * the link closes, and PC text is shown as UTF-8. Views are only touched on the UI thread, and
 * link is volatile because callback threads read it.
 */
package vn.evdatix.karaokemic;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

public class MainActivity extends Activity implements RtcLink.Listener {

    /** Bytes in 20 ms of 48 kHz mono 16-bit sound. */
    static final int FRAME = 1920;

    EditText code;
    Button connect;
    TextView status, pcText;
    private volatile RtcLink link;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        code = new EditText(this);
        code.setHint("Mã phòng trên máy tính");
        connect = new Button(this);
        connect.setText("Kết nối");
        connect.setOnClickListener(v -> connect());
        status = new TextView(this);
        pcText = new TextView(this);
        for (View view : new View[] {code, connect, status, pcText}) root.addView(view);
        setContentView(root);
        // The request is not awaited, so without the grant the recorder may fail to initialize,
        // and record then only releases it.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
    }

    private void connect() {
        // Closing the old link ends its recording loop, which runs only while isOpen holds.
        if (link != null) link.close();
        RtcLink next = link = new RtcLink(code.getText().toString().trim(), this);
        new Thread(() -> next.connect(this)).start();
    }

    @Override
    public void onState(String text, boolean connected) {
        runOnUiThread(() -> status.setText(text));
        // Read once so the recording thread keeps this link even if connect swaps the field later.
        RtcLink current = link;
        if (connected) new Thread(() -> record(current)).start();
    }

    @Override
    public void onMessage(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        runOnUiThread(() -> pcText.setText(text));
    }

    private static void record(RtcLink link) {
        int mono = AudioFormat.CHANNEL_IN_MONO, pcm16 = AudioFormat.ENCODING_PCM_16BIT;
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, mono, pcm16,
            Math.max(4 * FRAME, AudioRecord.getMinBufferSize(48000, mono, pcm16)));
        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            byte[] buffer = new byte[FRAME];
            recorder.startRecording();
            while (link.isOpen()) {
                int n = recorder.read(buffer, 0, FRAME);
                // Only the n bytes read are sent; zero or a negative error code is skipped and the
                // loop reads again.
                if (n > 0) link.send(buffer, n);
            }
            recorder.stop();
        }
        recorder.release();
    }

    @Override
    protected void onDestroy() {
        if (link != null) link.close();
        super.onDestroy();
    }
}
