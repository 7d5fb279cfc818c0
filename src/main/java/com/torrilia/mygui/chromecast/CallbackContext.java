package com.torrilia.mygui.chromecast;

/**
 * Completion callback that a caller may hand to ChromecastConnection.endSession; the app passes
 * null, so it carries nothing yet.
 */
public class CallbackContext
{
}
