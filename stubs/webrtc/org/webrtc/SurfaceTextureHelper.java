/*
 * Stand-in for the WebRTC library (org.webrtc): the camera thread that a capturer runs on. The
 * stand-in has no texture; a capturer posts its answers to this thread.
 */
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class SurfaceTextureHelper {
    private final ExecutorService thread;

    private SurfaceTextureHelper(String threadName) {
        thread = Executors.newSingleThreadExecutor(work -> {
            Thread value = new Thread(work, threadName);
            value.setDaemon(true);
            return value;
        });
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    /**
     * Work posted after dispose is dropped, as the real helper's handler drops it once quit.
     */
    void post(Runnable work) {
        try {
            thread.execute(work);
        } catch (RejectedExecutionException disposed) {
            // The camera thread has ended.
        }
    }

    public void dispose() {
        thread.shutdown();
    }
}
