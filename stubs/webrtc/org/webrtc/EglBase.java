/*
 * Stand-in for the WebRTC library (org.webrtc): the EGL context that renderers and the camera
 * share. The stand-in renders nothing, so the context is only a shared token.
 */
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            public Context getEglBaseContext() {
                return context;
            }

            public void release() {}
        };
    }

    Context getEglBaseContext();

    void release();
}
