/*
 * Stand-in for the WebRTC library (org.webrtc): the sending half of a transceiver, with its
 * track and one encoding.
 */
package org.webrtc;

public class RtpSender {
    private final String kind;
    private MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();
    /**
     * The audio bytes that PeerConnection's stats have counted, up to the time countedAt.
     */
    long bytesSent, countedAt;

    RtpSender(String kind, MediaStreamTrack track) {
        this.kind = kind;
        this.track = track;
        parameters.encodings.add(new RtpParameters.Encoding());
    }

    /**
     * Refuses a track of the other kind, as the real sender does.
     */
    public synchronized boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        if (track != null && !kind.equals(track.kind())) return false;
        this.track = track;
        return true;
    }

    public synchronized MediaStreamTrack track() {
        return track;
    }

    public synchronized RtpParameters getParameters() {
        return parameters.copy();
    }

    /**
     * Refuses parameters whose encodings do not match the sender's in number, or a negative cap.
     */
    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters.encodings.size() != this.parameters.encodings.size()) return false;
        for (RtpParameters.Encoding encoding : parameters.encodings)
            if (encoding.maxBitrateBps != null && encoding.maxBitrateBps < 0) return false;
        this.parameters = parameters.copy();
        return true;
    }
}
