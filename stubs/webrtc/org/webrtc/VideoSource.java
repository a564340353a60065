/*
 * Stand-in for the WebRTC library (org.webrtc): the source behind a camera track. Its capturer
 * observer records whether a capturer is feeding it.
 */
package org.webrtc;

public class VideoSource extends MediaSource {
    private boolean capturing;

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            public void onCapturerStarted(boolean success) {
                capturing = success;
            }

            public void onCapturerStopped() {
                capturing = false;
            }
        };
    }
}
