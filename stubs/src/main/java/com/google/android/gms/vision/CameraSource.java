// Stand-in for Google Play Services vision's CameraSource: this machine has no camera, so it
// gives its detector, every 100 ms until stopped, frames of the image file whose path the run
// puts in the system property "camera.image" (no property, no frames). Focus and flash settings
// have nothing to act on here.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    private final Detector<?> mDetector;
    private Thread mThread = null;

    private CameraSource(Detector<?> detector) {
        mDetector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        String szImage = System.getProperty("camera.image");
        if (szImage == null || mThread != null)
            return this;
        final Bitmap pImage = BitmapFactory.decodeFile(szImage);
        if (pImage == null)
            throw new IOException("camera.image: cannot read " + szImage);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    mDetector.receiveFrame(new Frame.Builder().setBitmap(pImage).build());
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "camera-source");
        mThread.start();
        return this;
    }

    public void stop() {
        if (mThread != null)
            mThread.interrupt();
        mThread = null;
    }

    public void release() {
        stop();
        mDetector.release();
    }

    public static class Builder {
        private final CameraSource mSource;

        public Builder(Context context, Detector<?> detector) {
            mSource = new CameraSource(detector);
        }

        public Builder setAutoFocusEnabled(boolean bAutoFocus) {
            return this;
        }

        public Builder setFlashMode(String szFlashMode) {
            return this;
        }

        public CameraSource build() {
            return mSource;
        }
    }
}
