/*
 * Connects the phone to a PC peer over a WebRTC data channel and carries binary frames in both
 * directions. connect() blocks through a fixed sequence: it joins the room over HTTP, builds a
 * peer connection with an unordered data channel, and creates and sets an offer. It then waits for
 * ICE gathering, posts the offer to the "host" peer, and polls the room until an answer arrives or
 * 30 seconds pass. Status goes to Listener.onState and received frames to Listener.onMessage,
 * while send, isOpen and buffered read the volatile dc field. close() sets the closed flag that
 * silences later status reports and stops polling, then releases the channel and the connection.
 */
package vn.evdatix.karaokemic;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * WebRTC data channel link to the karaoke PC. Signalling is one-shot
 * offer/answer over a small REST room on the signalling server: the phone
 * joins the room, posts its offer to the host and polls for the answer.
 *
 * The Google-hosted STUN server is used only for ICE gathering.
 */
class RtcLink {

    /** Room-signalling server base (HTTPS). */
    static final String BASE = System.getProperty("karaokemic.base", "https://rooms.example/api");

    /**
     * Callbacks run on whichever thread connect() or a libwebrtc observer uses; the boolean passed
     * to onState is true only when the data channel has just opened.
     */
    interface Listener {
        void onMessage(byte[] bytes);
        void onState(String text, boolean connected);
    }

    final String room;

    private final Listener listener;
    /**
     * Peer id taken from the join response; it is sent as "from" on the offer and as the peer
     * query parameter when polling.
     */
    private String me;
    private PeerConnection pc;
    private volatile DataChannel dc;
    /**
     * Set by close() and checked by both observers and the polling loop, so nothing reports status
     * after teardown.
     */
    private volatile boolean closed;

    /**
     * Shared by every link and built lazily by factory(Context) under the class lock.
     */
    private static PeerConnectionFactory factory;

    RtcLink(String room, Listener listener) {
        this.room = room;
        this.listener = listener;
    }

    /**
     * Being synchronized means concurrent first calls build one factory, and initialize runs only
     * before that first build.
     */
    static synchronized PeerConnectionFactory factory(Context context) {
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory
                .InitializationOptions.builder(context.getApplicationContext())
                .createInitializationOptions());
            factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(JavaAudioDeviceModule.builder(
                    context.getApplicationContext()).createAudioDeviceModule())
                .createPeerConnectionFactory();
        }
        return factory;
    }

    boolean isOpen() {
        // Copying the volatile field into a local keeps the null check and state() on the same
        // object even if close() clears dc meanwhile.
        DataChannel channel = dc;
        return channel != null && channel.state() == DataChannel.State.OPEN;
    }

    long buffered() {
        DataChannel channel = dc;
        // Reports 0 when there is no channel or the query throws, for example on a disposed
        // channel.
        try { return channel == null ? 0 : channel.bufferedAmount(); } catch (Exception e) { return 0; }
    }

    /** Frame is dropped (returns false) when the channel isn't open or too much is buffered. */
    boolean send(byte[] bytes, int length) {
        DataChannel channel = dc;
        if (channel == null || channel.state() != DataChannel.State.OPEN) return false;
        // Frames are dropped rather than queued once more than 256 KiB wait in the channel, so a
        // slow link loses audio instead of falling further behind.
        if (channel.bufferedAmount() > 256 * 1024) return false;
        // Only the first length bytes are wrapped, and true marks the frame as binary.
        return channel.send(new DataChannel.Buffer(
            ByteBuffer.wrap(bytes, 0, length), true));
    }

    void close() {
        // The flag is set first so state callbacks fired by closing the channel are ignored.
        closed = true;
        // The channel is released before the peer connection; exceptions are swallowed so the
        // connection is still torn down.
        try { if (dc != null) { dc.close(); dc.dispose(); } } catch (Exception ignored) {}
        dc = null;
        try { if (pc != null) { pc.close(); pc.dispose(); } } catch (Exception ignored) {}
        pc = null;
    }

    void connect(Context context) {
        try {
            listener.onState("Đang vào phòng " + room + "…", false);
            // A 404 from join comes back as null, meaning the room code does not exist.
            JSONObject joined = http("POST", "/room/" + room + "/join", "{}");
            if (joined == null) { listener.onState("Không có phòng " + room
                + ". Kiểm tra mã trên máy tính.", false); return; }
            // If "peer" is missing, getString throws and the outer catch reports it.
            me = joined.getString("peer");

            PeerConnection.RTCConfiguration rtc = new PeerConnection.RTCConfiguration(
                Collections.singletonList(PeerConnection.IceServer
                    .builder("stun:stun.l.google.com:19302").createIceServer()));
            rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            // With TCP candidates disabled, only UDP candidates are gathered.
            rtc.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

            // Released once gathering reaches COMPLETE, so the offer can carry every candidate.
            CountDownLatch iceDone = new CountDownLatch(1);
            pc = factory(context).createPeerConnection(rtc, new PeerConnection.Observer() {
                public void onIceCandidate(IceCandidate c) {}
                public void onIceCandidatesRemoved(IceCandidate[] c) {}
                public void onAddStream(MediaStream s) {}
                public void onRemoveStream(MediaStream s) {}
                public void onDataChannel(DataChannel d) {}
                public void onRenegotiationNeeded() {}
                public void onAddTrack(RtpReceiver r, MediaStream[] s) {}
                @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
                @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
                    if (s == PeerConnection.IceGatheringState.COMPLETE) iceDone.countDown();
                }
                @Override public void onIceConnectionReceivingChange(boolean r) {}
                @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
                    if (closed) return;
                    if (s == PeerConnection.IceConnectionState.FAILED)
                        listener.onState("Không nối được tới máy tính. Hai máy có "
                            + "cùng mạng WiFi không?", false);
                    else if (s == PeerConnection.IceConnectionState.DISCONNECTED)
                        listener.onState("Mất kết nối với máy tính…", false);
                }
            });
            // createPeerConnection returns null when it cannot build the connection.
            if (pc == null) { listener.onState("Lỗi khởi tạo WebRTC", false); return; }

            DataChannel.Init dcInit = new DataChannel.Init();
            // The channel is unordered and retransmits for at most 200 ms, so a lost or late frame
            // is dropped instead of holding back later frames.
            dcInit.ordered = false;
            dcInit.maxRetransmitTimeMs = 200;
            // The channel must exist before createOffer, otherwise the offer has no data-channel
            // section to negotiate.
            dc = pc.createDataChannel("mic", dcInit);
            dc.registerObserver(new DataChannel.Observer() {
                public void onBufferedAmountChange(long pending) {}
                public void onStateChange() {
                    // This reads the field, not a captured value, so events arriving after close()
                    // clears dc are ignored.
                    DataChannel channel = dc;
                    if (channel == null || closed) return;
                    if (channel.state() == DataChannel.State.OPEN)
                        listener.onState("✓ Đã nối với máy tính (phòng " + room + ")", true);
                    else if (channel.state() == DataChannel.State.CLOSED)
                        listener.onState("Đã ngắt khỏi phòng " + room, false);
                }
                public void onMessage(DataChannel.Buffer buffer) {
                    // The remaining bytes are copied into a heap array, so the listener gets an
                    // array independent of the callback's buffer.
                    byte[] copy = new byte[buffer.data.remaining()];
                    buffer.data.get(copy);
                    listener.onMessage(copy);
                }
            });

            // await yields null on failure or after 5 seconds without a result.
            SessionDescription offer = await(o -> pc.createOffer(o, new MediaConstraints()));
            if (offer == null) { listener.onState("Lỗi tạo offer", false); return; }
            // awaitSet blocks until the set call reports success or failure, or until 5 seconds
            // pass; the outcome is not returned.
            awaitSet(o -> pc.setLocalDescription(o, offer));
            // Candidates are sent inside the offer; wait briefly for gathering
            // so the single posting carries them.
            iceDone.await(3, TimeUnit.SECONDS);

            // Read after the gathering wait, so the SDP holds every candidate found so far; if the
            // 3 seconds ran out, only the earlier ones are included.
            JSONObject payload = new JSONObject()
                .put("type", "offer").put("sdp", pc.getLocalDescription().description);
            // The posted body is {"from": me, "to": "host", "data": {"type": "offer", "sdp": …}};
            // a 404 means the host is no longer in the room.
            if (http("POST", "/room/" + room + "/send",
                    new JSONObject().put("from", me).put("to", "host")
                        .put("data", payload).toString()) == null) {
                listener.onState("Máy tính đã rời phòng " + room, false);
                return;
            }
            listener.onState("Đang chờ máy tính trả lời…", false);

            // The deadline is checked only between requests, and one GET may block up to the 35 s
            // read timeout, so the total wait can run past 30 seconds.
            long deadline = System.currentTimeMillis() + 30000;
            while (!closed && System.currentTimeMillis() < deadline) {
                String body = httpRaw("GET", "/room/" + room + "/recv?peer=" + me, null);
                if (body == null) {
                    listener.onState("Phòng " + room + " đã đóng", false);
                    return;
                }
                // The body must be a JSON array whose items each hold a "data" object; items whose
                // type is not "answer" are skipped.
                JSONArray msgs = new JSONArray(body);
                for (int i = 0; i < msgs.length(); i++) {
                    JSONObject data = msgs.getJSONObject(i).getJSONObject("data");
                    if ("answer".equals(data.optString("type"))) {
                        SessionDescription answer = new SessionDescription(
                            SessionDescription.Type.ANSWER, data.getString("sdp"));
                        listener.onState("Đang nối trực tiếp với máy tính…", false);
                        // Returning here ends connect(); the connected state is reported later by
                        // the channel observer when it sees OPEN.
                        awaitSet(o -> pc.setRemoteDescription(o, answer));
                        return;
                    }
                }
            }
            // Reached on timeout or after close(); only the timeout case is reported.
            if (!closed)
                listener.onState("Máy tính không trả lời. Trang karaoke còn mở không?", false);
        } catch (Exception e) {
            // This catches JSON errors, non-2xx HTTP codes, network failures and interruption, and
            // stays silent once closed.
            if (!closed) listener.onState("Lỗi kết nối: " + e.getMessage(), false);
        }
    }

    // ---- libwebrtc async → blocking -----------------------------------------

    interface SdpCall { void run(SdpObserver observer); }

    /**
     * Turns a libwebrtc callback into a blocking call: each success or failure callback counts the
     * latch down, and the one-element array lets the observer hand back a created description. Set
     * calls leave out[0] null, and a timeout returns whatever was stored by then.
     */
    private static SessionDescription await(SdpCall call) throws InterruptedException {
        final SessionDescription[] out = new SessionDescription[1];
        final CountDownLatch done = new CountDownLatch(1);
        call.run(new SdpObserver() {
            public void onCreateSuccess(SessionDescription d) { out[0] = d; done.countDown(); }
            public void onSetSuccess() { done.countDown(); }
            public void onCreateFailure(String e) { done.countDown(); }
            public void onSetFailure(String e) { done.countDown(); }
        });
        done.await(5, TimeUnit.SECONDS);
        return out[0];
    }

    /**
     * Uses the same 5-second wait and discards the result.
     */
    private static void awaitSet(SdpCall call) throws InterruptedException {
        await(call);
    }

    // ---- blocking HTTP --------------------------------------------------------

    private static JSONObject http(String method, String path, String json) throws Exception {
        // A 404 passes through as null; any other body is parsed as one JSON object.
        String body = httpRaw(method, path, json);
        return body == null ? null : new JSONObject(body);
    }

    /** Returns the 2xx response body; null on HTTP 404; throws otherwise. */
    static String httpRaw(String method, String path, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
        conn.setRequestMethod(method);
        // The 35 s read timeout is longer than the 30 s polling window, so one poll request may
        // last longer than the whole window.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(35000);
        if (json != null) {
            // A body is written only when json is non-null; the recv polls send none.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            int code = conn.getResponseCode();
            // For example, 500 gives 500 / 100 = 5, which throws "HTTP 500", while 204 gives 2 and
            // is read normally.
            if (code == 404) return null;
            if (code / 100 != 2) throw new Exception("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tmp = new byte[4096];
                int n;
                while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
                return new String(buf.toByteArray(), "UTF-8");
            }
        } finally {
            // Runs after a 404, a success or a thrown status error alike.
            conn.disconnect();
        }
    }
}
