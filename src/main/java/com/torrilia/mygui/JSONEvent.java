package com.torrilia.mygui;

import org.json.JSONObject;

/**
 * This is the event that is communicated through the Event Bus.
 * It stores the name of the json object and its json data.
 */
public class JSONEvent {
    public final String mszType;
    public final JSONObject mData;

    // Constructor to store the type and the json data.
    public JSONEvent(String szType, JSONObject pJSON){mszType = szType; mData = pJSON;}
}
