/*
 * Stand-in for the WebRTC library (org.webrtc): a local or remote media track with its enabled
 * flag. A disabled audio track sends no bytes in the stand-in's stats.
 */
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum MediaType {
        MEDIA_TYPE_AUDIO,
        MEDIA_TYPE_VIDEO
    }

    private final String id;
    private final String kind;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }
}
