/*
 * Stand-in for the WebRTC library (org.webrtc): the capturer that both camera enumerators make.
 * It opens no camera; it tells its observer when capture starts and stops, and switches among
 * the enumerator's cameras, answering on the camera thread of its SurfaceTextureHelper.
 */
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator cameras;
    private String cameraName;
    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    private boolean capturing;

    CameraCapturer(CameraEnumerator cameras, String cameraName) {
        this.cameras = cameras;
        this.cameraName = cameraName;
    }

    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver) {
        helper = surfaceTextureHelper;
        observer = capturerObserver;
    }

    public synchronized void startCapture(int width, int height, int framerate) {
        if (helper == null) throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
        capturing = true;
        CapturerObserver started = observer;
        helper.post(() -> started.onCapturerStarted(true));
    }

    public synchronized void stopCapture() throws InterruptedException {
        if (!capturing) return;
        capturing = false;
        CapturerObserver stopped = observer;
        helper.post(stopped::onCapturerStopped);
    }

    /**
     * Moves to the camera after the current one in the enumerator's list, wrapping at its end.
     */
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = cameras.getDeviceNames();
        if (helper == null || names.length < 2) {
            switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
        boolean front = cameras.isFrontFacing(cameraName);
        helper.post(() -> switchEventsHandler.onCameraSwitchDone(front));
    }

    public synchronized void dispose() {
        capturing = false;
    }
}
