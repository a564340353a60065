/*
 * Stand-in for the WebRTC library (org.webrtc.audio): the audio device module over the Android
 * audio APIs. The stand-in records and plays nothing; it keeps the settings it was built with.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.MediaRecorder;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    private final int audioSource;
    private final boolean stereoInput, stereoOutput;

    private JavaAudioDeviceModule(Builder builder) {
        audioSource = builder.audioSource;
        stereoInput = builder.stereoInput;
        stereoOutput = builder.stereoOutput;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        private boolean stereoInput, stereoOutput;

        private Builder() {}

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setUseStereoInput(boolean useStereoInput) {
            stereoInput = useStereoInput;
            return this;
        }

        public Builder setUseStereoOutput(boolean useStereoOutput) {
            stereoOutput = useStereoOutput;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    /**
     * The stand-in holds no audio device, so there is nothing to free.
     */
    public void release() {}
}
