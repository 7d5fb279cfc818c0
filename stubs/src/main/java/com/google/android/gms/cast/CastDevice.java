/*
 * Stand-in for the Google Cast SDK's com.google.android.gms.cast.CastDevice (Play Services, served
 * by no registry): a receiver device on the network, with its id and name.
 */
package com.google.android.gms.cast;

public class CastDevice
{
    private final String mszDeviceId;
    private final String mszFriendlyName;

    public CastDevice(String szDeviceId, String szFriendlyName)
    {
        mszDeviceId = szDeviceId;
        mszFriendlyName = szFriendlyName;
    }

    public String getDeviceId()
    {
        return mszDeviceId;
    }

    public String getFriendlyName()
    {
        return mszFriendlyName;
    }
}
