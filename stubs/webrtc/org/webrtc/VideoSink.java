/*
 * Stand-in for the WebRTC library (org.webrtc): something a video track renders into. The
 * stand-in produces no frames, so it declares no frame callback.
 */
package org.webrtc;

public interface VideoSink {
}
