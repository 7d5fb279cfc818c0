/*
 * Builds a barcode detector whose processor closes the activity with the first item it sees, and a
 * camera source that feeds it frames and draws into a SurfaceView, the only content view. The
 * camera follows the lifecycle: started into the preview surface on each resume, stopped on pause,
 * released on destroy. The caller's intent extras choose autofocus and the torch.
 */
package com.torrilia.mygui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Full-screen camera preview that reads the first QR code seen. It returns result 0 (success)
 * with the Barcode in the extra "Barcode"; backing out returns no data.
 */
public class BarcodeCaptureActivity extends Activity {

    /**
     * Intent extra keys: the two booleans read in onCreate, both false when absent, and the key
     * under which the result intent carries the Barcode.
     */
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    public static final String BarcodeObject = "Barcode";

    /**
     * Both are created in onCreate and used by onResume, onPause and onDestroy, which rely on them
     * being set.
     */
    CameraSource    mCameraSource = null;
    SurfaceView     mPreview = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreview = new SurfaceView(this);
        setContentView(mPreview);

        // No barcode format is restricted on this builder.
        BarcodeDetector pDetector = new BarcodeDetector.Builder(getApplicationContext()).build();
        pDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // The camera source calls this off the main thread, hence the hop to the UI thread
                // before the activity is touched.
                SparseArray<Barcode> aBarcodes = detections.getDetectedItems();
                // A frame with nothing detected is ignored and the preview keeps running.
                if (aBarcodes.size() == 0)
                    return;
                // When one frame holds several codes, only the item at index 0 is returned.
                final Barcode pBarcode = aBarcodes.valueAt(0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Later frames can queue more runnables before finish takes effect; this
                        // check lets only the first one set the result.
                        if (isFinishing())
                            return;
                        Intent data = new Intent();
                        data.putExtra(BarcodeObject, pBarcode);
                        // 0 is CommonStatusCodes.SUCCESS, what the caller waits for.
                        setResult(0, data);
                        finish();
                    }
                });
            }
        });
        // A true UseFlash extra asks for the torch; otherwise null is passed as the flash mode.
        mCameraSource = new CameraSource.Builder(getApplicationContext(), pDetector)
                .setAutoFocusEnabled(getIntent().getBooleanExtra(AutoFocus, false))
                .setFlashMode(getIntent().getBooleanExtra(UseFlash, false) ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on every resume, since onPause stops the source and the same source is started
            // again.
            mCameraSource.start(mPreview.getHolder());
        } catch (IOException e) {
            // No camera to read from: leave without a result.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCameraSource.release();
    }
}
