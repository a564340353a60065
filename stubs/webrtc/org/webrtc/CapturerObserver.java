/*
 * Stand-in for the WebRTC library (org.webrtc): what a capturer tells its video source. The
 * stand-in captures no frames, so only start and stop are told.
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
