/*
 * Stand-in for the WebRTC library (org.webrtc): the base of audio and video sources.
 */
package org.webrtc;

public class MediaSource {
    MediaSource() {}

    /**
     * The stand-in holds no native source, so there is nothing to free.
     */
    public void dispose() {}
}
