// Stand-in for the karaoke PC's page and its REST room server (127.0.0.1, under /api): it opens one
// room, answers offers there as the peer "host" with webrtc-java and counts the frames on "mic".
package pc;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.onvoid.webrtc.*;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import org.json.JSONArray;
import org.json.JSONObject;

public class KaraokePc {
    private static int frames;
    private static long bytes;

    private static final PeerConnectionFactory factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule());
    private static HttpServer server;
    private static String room;
    /** The open room's mailboxes, by peer id. */
    private static final Map<String, JSONArray> boxes = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, args.length > 1 ? args[1] : "1234");
        System.out.println("Room server http://127.0.0.1:" + port + "/api, room " + room);
    }

    public static synchronized void start(int port, String code) throws Exception {
        room = code;
        boxes.put("host", new JSONArray());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/room/", KaraokePc::handle);
        server.start();
        new Thread(() -> {
            try {
                for (String batch; (batch = call(code, "recv", "peer=host", null)) != null; ) {
                    JSONArray messages = new JSONArray(batch);
                    for (int i = 0; i < messages.length(); i++) answer(code, messages.getJSONObject(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /** Closes the room: its waiting requests and later ones get 404. */
    public static synchronized void stop() {
        room = null;
        boxes.clear();
        KaraokePc.class.notifyAll();
        server.stop(0);
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        String reply = null;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.length == 5) reply = call(path[3], path[4], ex.getRequestURI().getQuery(), body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** One call on room {@code code}; null where the server answers 404. */
    private static synchronized String call(String code, String verb, String query, String body) throws Exception {
        if (!code.equals(room)) return null;
        if (verb.equals("join")) {
            String peer = "p" + boxes.size();
            boxes.put(peer, new JSONArray());
            return new JSONObject().put("peer", peer).toString();
        }
        if (verb.equals("send")) {
            JSONObject message = new JSONObject(body);
            JSONArray box = boxes.get(message.getString("to"));
            if (box == null) return null;
            box.put(message);
            KaraokePc.class.notifyAll();
            return "{}";
        }
        String peer = verb.equals("recv") && query != null ? query.replaceFirst("^peer=", "") : "";
        // Held until a message waits for the peer, the room closes or about 25 s pass.
        for (int second = 0; second < 25 && code.equals(room) && boxes.containsKey(peer)
                && boxes.get(peer).length() == 0; second++)
            KaraokePc.class.wait(1000);
        JSONArray box = code.equals(room) ? boxes.replace(peer, new JSONArray()) : null;
        return box == null ? null : box.toString();
    }

    private static void answer(String code, JSONObject message) throws Exception {
        JSONObject data = message.getJSONObject("data");
        if (!"offer".equals(data.optString("type"))) return;
        CountDownLatch gathered = new CountDownLatch(1);
        RTCPeerConnection pc = factory.createPeerConnection(new RTCConfiguration(), new PeerConnectionObserver() {
            public void onIceCandidate(RTCIceCandidate candidate) {}
            public void onIceGatheringChange(RTCIceGatheringState s) {
                if (s == RTCIceGatheringState.COMPLETE) gathered.countDown();
            }
            public void onDataChannel(RTCDataChannel channel) {
                channel.registerObserver(new RTCDataChannelObserver() {
                    public void onBufferedAmountChange(long previous) {}
                    public void onStateChange() {}
                    public void onMessage(RTCDataChannelBuffer buffer) {
                        bytes += buffer.data.remaining();
                        if (++frames % 50 != 0) return;
                        System.out.println("mic: " + frames + " frames, " + bytes + " bytes");
                        String text = "Máy tính đã nhận " + frames + " khung";
                        try {
                            channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        Outcome created = new Outcome();
        pc.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, data.getString("sdp")), new Outcome());
        pc.createAnswer(new RTCAnswerOptions(), created);
        pc.setLocalDescription(created.get(5, TimeUnit.SECONDS), new Outcome());
        gathered.await(5, TimeUnit.SECONDS);
        JSONObject reply = new JSONObject().put("type", "answer").put("sdp", pc.getLocalDescription().sdp);
        call(code, "send", null, new JSONObject().put("from", "host").put("to", message.getString("from"))
            .put("data", reply).toString());
    }

    private static class Outcome extends CompletableFuture<RTCSessionDescription>
            implements CreateSessionDescriptionObserver, SetSessionDescriptionObserver {
        public void onSuccess(RTCSessionDescription description) { complete(description); }
        public void onSuccess() { complete(null); }
        public void onFailure(String error) { completeExceptionally(new Exception(error)); }
    }
}
