// Stand-in for Android's org.webrtc, handing on to webrtc-java.
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.*;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private final dev.onvoid.webrtc.PeerConnectionFactory factory =
        new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule());

    /**
     * Does nothing here, while Android's version loads and sets up the native library.
     */
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtc,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(factory.createPeerConnection(new RTCConfiguration(), new PeerConnectionObserver() {
            // Candidates are dropped here, while Android hands each one to the observer.
            public void onIceCandidate(RTCIceCandidate candidate) {}
            public void onIceGatheringChange(RTCIceGatheringState s) {
                observer.onIceGatheringChange(PeerConnection.IceGatheringState.valueOf(s.name()));
            }
            public void onIceConnectionChange(RTCIceConnectionState s) {
                observer.onIceConnectionChange(PeerConnection.IceConnectionState.valueOf(s.name()));
            }
        }));
    }

    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        public Builder setAudioDeviceModule(JavaAudioDeviceModule audio) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }
}
