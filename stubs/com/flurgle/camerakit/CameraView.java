// Stand-in for CameraKit (com.flurgle:camerakit), a camera device not present here: a FrameLayout
// with no preview. start() and stop() report the camera opened and closed; captureImage() delivers
// a JPEG of a plain grey 4:3 frame that it makes itself. Callbacks arrive on the main thread,
// whatever thread calls.
package com.flurgle.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

public class CameraView extends FrameLayout {

    private static final int PICTURE_WIDTH = 1280;
    private static final int PICTURE_HEIGHT = 960;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraListener cameraListener = new CameraListener() {
    };

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    /** Which permissions the camera asks for: there is no device to ask for. */
    public void setPermissions(int permissions) {
    }

    /** 0 off, 1 on, 2 auto: there is no flash to fire. */
    public void setFlash(int flash) {
    }

    /** Back or front camera: both give the same frame. */
    public void toggleFacing() {
    }

    public void start() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraListener.onCameraOpened();
            }
        });
    }

    public void stop() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraListener.onCameraClosed();
            }
        });
    }

    public void captureImage() {
        Bitmap frame = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        frame.recycle();
        final byte[] jpeg = out.toByteArray();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraListener.onPictureTaken(jpeg);
            }
        });
    }
}
