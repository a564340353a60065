/*
 * Stand-in for the WebRTC library (org.webrtc): the source behind a microphone track. It
 * captures nothing; dispose comes from MediaSource.
 */
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {}
}
