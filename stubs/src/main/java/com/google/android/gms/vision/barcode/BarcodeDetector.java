// Stand-in for Google Play Services vision's BarcodeDetector (no registry serves it): it hands
// each frame's pixels to the zxing decoder (com.google.zxing:core) and reports what it reads.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> aBarcodes = new SparseArray<>();
        Bitmap pBitmap = frame.getBitmap();
        int[] aiPixels = new int[pBitmap.getWidth() * pBitmap.getHeight()];
        pBitmap.getPixels(aiPixels, 0, pBitmap.getWidth(), 0, 0, pBitmap.getWidth(), pBitmap.getHeight());
        try {
            String szText = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(pBitmap.getWidth(), pBitmap.getHeight(), aiPixels)))).getText();
            aBarcodes.put(0, new Barcode(szText));
        } catch (ReaderException notFound) {
            // no code in this frame
        }
        return aBarcodes;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
