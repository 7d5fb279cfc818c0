/*
 * Stand-in for the Google Cast SDK's CastStateListener (Play Services, served by no registry).
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener
{
    void onCastStateChanged(int newState);
}
