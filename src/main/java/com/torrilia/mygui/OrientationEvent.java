/*
 * Carries a screen orientation in an immutable event, with flags for landscape and portrait. It is
 * built from a boolean or from a ScreenOrientation value. Reversed orientations set the same flags
 * as their upright forms, and any other value sets both flags false.
 */
package com.torrilia.mygui;

public class OrientationEvent {
    public final boolean mbLandscape;
    public final boolean mbPortrait;
    public final SystemUtil.OrientationManager.ScreenOrientation mOrientation;

    /**
     * Yields only LANDSCAPE or PORTRAIT, never a reversed value, and exactly one flag is true.
     */
    public OrientationEvent(boolean bLandscape) {
        mbLandscape = bLandscape;
        mbPortrait = !bLandscape;
        if (bLandscape) {
            mOrientation = SystemUtil.OrientationManager.ScreenOrientation.LANDSCAPE;
        } else {
            mOrientation = SystemUtil.OrientationManager.ScreenOrientation.PORTRAIT;
        }
    }

    public OrientationEvent(SystemUtil.OrientationManager.ScreenOrientation orientation) {
        mOrientation = orientation;

        // A null orientation makes the switch throw NullPointerException.
        switch (orientation) {
            case LANDSCAPE:
                mbLandscape = true;
                mbPortrait = false;
                break;

            case REVERSED_LANDSCAPE:
                mbLandscape = true;
                mbPortrait = false;
                break;

            case PORTRAIT:
                mbLandscape = false;
                mbPortrait = true;
                break;

            case REVERSED_PORTRAIT:
                mbLandscape = false;
                mbPortrait = true;
                break;

            // Any other enum constant leaves both flags false, so mbPortrait is not always the
            // inverse of mbLandscape.
            default:
                mbLandscape = false;
                mbPortrait = false;
        }
    }
}
