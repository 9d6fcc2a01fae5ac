// Stand-in for Android's org.webrtc, handing on to webrtc-java.
package org.webrtc;

/**
 * Empty, unlike Android's, which gives its track.
 */
public class RtpReceiver {}
