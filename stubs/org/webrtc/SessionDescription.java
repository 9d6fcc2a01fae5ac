// Stand-in for Android's org.webrtc, handing on to webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.*;

public class SessionDescription {
    /**
     * Lacks PRANSWER and ROLLBACK, unlike Android's Type.
     */
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    SessionDescription(RTCSessionDescription rtc) {
        this(Type.valueOf(rtc.sdpType.name()), rtc.sdp);
    }

    RTCSessionDescription rtc() {
        return new RTCSessionDescription(RTCSdpType.valueOf(type.name()), description);
    }
}
