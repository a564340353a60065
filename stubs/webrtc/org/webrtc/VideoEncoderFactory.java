/*
 * Stand-in for the WebRTC library (org.webrtc): makes video encoders. The stand-in encodes no
 * frames, so it declares no encoder calls.
 */
package org.webrtc;

public interface VideoEncoderFactory {
}
