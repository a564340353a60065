/*
 * Stand-in for the WebRTC library (org.webrtc): the renderers' scaling types and event listener.
 */
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }

    /**
     * The stand-in renders no frames, so it has no events to report.
     */
    public interface RendererEvents {
    }
}
