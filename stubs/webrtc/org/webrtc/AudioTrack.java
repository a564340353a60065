/*
 * Stand-in for the WebRTC library (org.webrtc): an audio track, local (microphone) or remote.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
