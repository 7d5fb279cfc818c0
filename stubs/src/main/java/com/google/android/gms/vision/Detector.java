// Stand-in for Google Play Services vision's Detector (no registry serves it): runs detect() on
// each frame it receives and hands the result to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> mProcessor;

    public abstract SparseArray<T> detect(Frame frame);

    public void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    public void receiveFrame(Frame frame) {
        SparseArray<T> aItems = detect(frame);
        if (mProcessor != null)
            mProcessor.receiveDetections(new Detections<T>(aItems));
    }

    public void release() {
        if (mProcessor != null)
            mProcessor.release();
        mProcessor = null;
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> mItems;

        public Detections(SparseArray<T> items) {
            mItems = items;
        }

        public SparseArray<T> getDetectedItems() {
            return mItems;
        }
    }
}
