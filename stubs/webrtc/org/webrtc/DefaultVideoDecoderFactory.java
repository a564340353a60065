/*
 * Stand-in for the WebRTC library (org.webrtc): the hardware-first video decoder factory.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
