/*
 * Stand-in for the WebRTC library (org.webrtc): a Plan B media stream. The stand-in runs Unified
 * Plan and hands none; the type is named by PeerConnection.Observer.
 */
package org.webrtc;

public class MediaStream {
    MediaStream() {}
}
