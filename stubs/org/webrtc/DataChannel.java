// Stand-in for Android's org.webrtc, handing on to webrtc-java.
package org.webrtc;

import java.nio.ByteBuffer;

import dev.onvoid.webrtc.*;

public class DataChannel {
    /**
     * Lacks maxRetransmits, negotiated, id and protocol, unlike Android's Init.
     */
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    /**
     * Lacks onBufferedAmountChange, unlike Android's Observer, so those changes are dropped.
     */
    public interface Observer {
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final RTCDataChannel channel;

    DataChannel(RTCDataChannel channel) { this.channel = channel; }

    public void registerObserver(Observer observer) {
        channel.registerObserver(new RTCDataChannelObserver() {
            public void onBufferedAmountChange(long previous) {}
            public void onStateChange() { observer.onStateChange(); }
            public void onMessage(RTCDataChannelBuffer buffer) {
                observer.onMessage(new Buffer(buffer.data, buffer.binary));
            }
        });
    }

    public State state() { return State.valueOf(channel.getState().name()); }

    public long bufferedAmount() { return channel.getBufferedAmount(); }

    /**
     * Returns true unless webrtc-java throws, while Android's send returns the native result.
     */
    public boolean send(Buffer buffer) {
        // webrtc-java sends the whole array behind a heap buffer, so the remaining bytes are copied.
        ByteBuffer copy = ByteBuffer.allocateDirect(buffer.data.remaining()).put(buffer.data.duplicate());
        try {
            channel.send(new RTCDataChannelBuffer(copy.flip(), buffer.binary));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() { channel.close(); }

    public void dispose() { channel.dispose(); }
}
