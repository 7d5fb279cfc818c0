package com.torrilia.mygui;

import android.graphics.Rect;

/**
 * Records a global and a visible rectangle and the per-edge difference between them.
 */
public class SizeEvent {
    public final Rect mrcVisible;
    public final Rect mrcGlobal;
    public final int miGapLeft;
    public final int miGapRight;
    public final int miGapTop;
    public final int miGapBottom;
    public SizeEvent(Rect rcGlobal,Rect rcVisible){
        mrcVisible=rcVisible;
        mrcGlobal =rcGlobal;
        // Each gap is the global edge minus the visible edge, so a global bottom of 1920 and a
        // visible bottom of 1200 give 720.
        miGapBottom=rcGlobal.bottom-rcVisible.bottom;//Space left at bottom
        miGapTop=rcGlobal.top-rcVisible.top;//Space left at top side
        miGapLeft=rcGlobal.left-rcVisible.left;
        miGapRight =rcGlobal.right-rcVisible.right;
    }
    /**
     * Compares only the four edges of the visible rectangle; the global rectangle and the gaps are
     * ignored.
     */
    public boolean equals( SizeEvent cSizeEvent){
        return mrcVisible.top==cSizeEvent.mrcVisible.top
                && mrcVisible.bottom==cSizeEvent.mrcVisible.bottom
                && mrcVisible.right==cSizeEvent.mrcVisible.right
                && mrcVisible.left==cSizeEvent.mrcVisible.left
                ;
    }
}
