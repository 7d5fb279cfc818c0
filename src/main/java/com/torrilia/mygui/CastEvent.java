/*
 * Event value object: a message code from the constants 200 to 206 plus at most one payload,
 * picked by which constructor is called; any field the chosen constructor does not set keeps its
 * default of 0 or null.
 */
package com.torrilia.mygui;

public class CastEvent{
    public static final int CAST_ENABLE = 200;
    public static final int CAST_START = 201;
    public static final int CAST_STOP = 202;
    public static final int CAST_REFRESH = 203;
    public static final int CAST_TIMING = 204;
    public static final int CAST_LOADED = 205;
    public static final int CAST_SERVICE_WAKEUP = 206;

    public int miMessage = 0;
    public int miData1 = 0;
    public Object mUserData = null;
    public String mszData = null;
    public String mszCastId = null;

    public CastEvent(int aiMessage){
        this.miMessage = aiMessage;
    }
    public CastEvent(int aiMessage, Object aUserData){
        this.miMessage = aiMessage;
        this.mUserData = aUserData;
    }
    public CastEvent(int aiMessage, int aiData1){
        this.miMessage = aiMessage;
        this.miData1 = aiData1;
    }
    public CastEvent(int aiMessage, String aszData){
        this.miMessage = aiMessage;
        this.mszData = aszData;
    }

    /**
     * Taking the string first keeps this apart from the (int, String) overload, which fills
     * mszData instead of mszCastId.
     */
    public CastEvent(String aszCastId, int aiMessage){
        this.mszCastId = aszCastId;
        this.miMessage = aiMessage;
    }
}
