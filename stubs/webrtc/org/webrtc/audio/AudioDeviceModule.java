/*
 * Stand-in for the WebRTC library (org.webrtc.audio): the audio input and output that a
 * PeerConnectionFactory uses.
 */
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
