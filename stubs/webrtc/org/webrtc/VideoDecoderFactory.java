/*
 * Stand-in for the WebRTC library (org.webrtc): makes video decoders. The stand-in decodes no
 * frames, so it declares no decoder calls.
 */
package org.webrtc;

public interface VideoDecoderFactory {
}
