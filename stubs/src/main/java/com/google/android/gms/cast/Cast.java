/*
 * Stand-in for the Google Cast SDK's com.google.android.gms.cast.Cast (Play Services, served by no
 * registry): only the callback for messages on a custom namespace.
 */
package com.google.android.gms.cast;

public final class Cast
{
    public interface MessageReceivedCallback
    {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
