/*
 * Stand-in for the WebRTC library (org.webrtc): the receiving half of a transceiver. Its remote
 * track exists from the start, as in the real library.
 */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
