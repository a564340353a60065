/*
 * Stand-in for the WebRTC library (org.webrtc): one m-section's sender and receiver. The mid is
 * given when a description first places it; PeerConnection reads the other fields.
 */
package org.webrtc;

import java.util.UUID;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV,
        SEND_ONLY,
        RECV_ONLY,
        INACTIVE,
        STOPPED
    }

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private RtpTransceiverDirection direction;
    String mid;
    /**
     * Set once onTrack has handed the remote track, so a later negotiation does not hand it again.
     */
    boolean receiving;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, MediaStreamTrack track, RtpTransceiverDirection direction) {
        this.mediaType = mediaType;
        this.direction = direction;
        String remoteId = UUID.randomUUID().toString();
        boolean audio = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        sender = new RtpSender(audio ? MediaStreamTrack.AUDIO_TRACK_KIND : MediaStreamTrack.VIDEO_TRACK_KIND, track);
        receiver = new RtpReceiver(audio ? new AudioTrack(remoteId) : new VideoTrack(remoteId));
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public synchronized boolean setDirection(RtpTransceiverDirection direction) {
        if (this.direction == RtpTransceiverDirection.STOPPED || direction == RtpTransceiverDirection.STOPPED)
            return false;
        this.direction = direction;
        return true;
    }

    synchronized RtpTransceiverDirection direction() {
        return direction;
    }
}
