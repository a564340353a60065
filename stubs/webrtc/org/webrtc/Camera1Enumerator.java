/*
 * Stand-in for the WebRTC library (org.webrtc): the cameras that android.hardware.Camera lists,
 * named by index and facing.
 */
package org.webrtc;

import android.hardware.Camera;

/**
 * Names android.hardware.Camera devices by index and facing; its capturers, unlike the library's,
 * open no camera.
 */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {}

    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int index = 0; index < names.length; index++)
            names[index] = "Camera " + index + ", Facing " + (facing(index) == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
        return names;
    }

    public boolean isFrontFacing(String deviceName) {
        return deviceName.endsWith("Facing front");
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName);
    }

    private static int facing(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing;
    }
}
