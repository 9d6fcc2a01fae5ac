// Stand-in for Android's org.webrtc, handing on to webrtc-java.
// A marker: the factory uses webrtc-java's headless module.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
    public static Builder builder(Context context) { return new Builder(); }

    /**
     * Has no setters, unlike Android's builder.
     */
    public static class Builder {
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }
}
