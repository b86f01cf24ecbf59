// Stand-in for CameraKit (com.flurgle:camerakit), a camera device not present here: told when
// the CameraView's camera opens or closes and when a picture is taken. Does nothing by default.
package com.flurgle.camerakit;

public abstract class CameraListener {

    public void onCameraOpened() {
    }

    public void onCameraClosed() {
    }

    public void onPictureTaken(byte[] jpeg) {
    }
}
