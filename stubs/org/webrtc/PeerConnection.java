// Stand-in for Android's org.webrtc, handing on to webrtc-java.
package org.webrtc;

import java.util.List;

import dev.onvoid.webrtc.*;

public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum TcpCandidatePolicy { DISABLED }
    /**
     * Empty here, unlike Android's, and onSignalingChange is never called.
     */
    public enum SignalingState {}
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public static class IceServer {
        /**
         * The url is dropped here, while Android's builder keeps it.
         */
        public static Builder builder(String url) { return new Builder(); }

        public static class Builder {
            public IceServer createIceServer() { return new IceServer(); }
        }
    }

    /** Not handed on: webrtc-java's defaults link peers on this machine, which reaches no STUN server. */
    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public TcpCandidatePolicy tcpCandidatePolicy;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    /**
     * Android's Observer also has onIceCandidate, onDataChannel and more.
     */
    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceGatheringChange(IceGatheringState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceConnectionChange(IceConnectionState state);
    }

    private final RTCPeerConnection pc;

    PeerConnection(RTCPeerConnection pc) { this.pc = pc; }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        RTCDataChannelInit rtc = new RTCDataChannelInit();
        rtc.ordered = init.ordered;
        rtc.maxPacketLifeTime = init.maxRetransmitTimeMs;
        return new DataChannel(pc.createDataChannel(label, rtc));
    }

    /**
     * The constraints are ignored here.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        pc.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
            public void onSuccess(RTCSessionDescription d) { observer.onCreateSuccess(new SessionDescription(d)); }
            public void onFailure(String error) { observer.onCreateFailure(error); }
        });
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        pc.setLocalDescription(description.rtc(), set(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        pc.setRemoteDescription(description.rtc(), set(observer));
    }

    private static SetSessionDescriptionObserver set(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            public void onSuccess() { observer.onSetSuccess(); }
            public void onFailure(String error) { observer.onSetFailure(error); }
        };
    }

    public SessionDescription getLocalDescription() { return new SessionDescription(pc.getLocalDescription()); }

    public void close() { pc.close(); }

    /** close() has freed it. */
    public void dispose() {}
}
