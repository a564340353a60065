/*
 * Stand-in for the WebRTC library (org.webrtc): makes peer connections, sources and tracks. Each
 * factory has its own signalling thread, on which its peer connections give every observer
 * callback, as the real library does; nothing in the stand-in waits for another thread.
 */
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static boolean initialized;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    private PeerConnectionFactory() {}

    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {}

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The stand-in encodes and plays nothing, so the audio device and codec factories are taken
     * as given.
     */
    public static class Builder {
        private Builder() {}

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized)
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            return new PeerConnectionFactory();
        }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return observer == null ? null : new PeerConnection(this, rtcConfig, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    /**
     * Queues work on the signalling thread. Work queued before dispose still runs; work queued
     * after it is dropped.
     */
    void post(Runnable work) {
        try {
            signaling.execute(work);
        } catch (RejectedExecutionException disposed) {
            // The factory has been disposed.
        }
    }

    public void dispose() {
        signaling.shutdown();
    }
}
