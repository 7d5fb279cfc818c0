/*
 * Stand-in for the Google Cast SDK's SessionManagerListener (Play Services, served by no registry):
 * the three session callbacks the app uses, called on the main thread.
 */
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T>
{
    void onSessionStarted(T session, String sessionId);

    void onSessionStartFailed(T session, int error);

    void onSessionEnded(T session, int error);
}
