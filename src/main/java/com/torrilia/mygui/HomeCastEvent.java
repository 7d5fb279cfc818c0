/*
 * Carries a home cast event code from the constants below plus one payload: a JSON home cast, a
 * string holding a uuid or URL, or a bitmap. Each constructor fills its own payload and clears the
 * others, using null, or the empty string for mszUrl when the payload is not a string.
 */
package com.torrilia.mygui;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class HomeCastEvent {

	public static final int LOAD_HOMECAST = 1;
	public static final int ADD_HOMECAST_UUID = 2;
	public static final int ADD_HOMECAST_QRCODE = 3;
	public static final int ADD_HOMECAST_JSON = 4;
	public static final int DELETE_HOMECAST_UUID = 5;
    public static final int SCAN_QR_CODE = 6;
    public static final int PLAYLIST_PICTURE = 7;

    public final JSONObject mHomeCast;
	public final int 		miEvent;
	public final String 	mszUrl;
	public final Bitmap 	mBitmap;

	public HomeCastEvent(final int iEvent, final JSONObject homecast) {
		super();
		miEvent = iEvent;
		mHomeCast = homecast;
		mszUrl = "";
		mBitmap = null;
	}

	public HomeCastEvent(final int iEvent, final String szUrl) {
		super();
		miEvent = iEvent;
		mHomeCast = null;
		mszUrl = szUrl;
		mBitmap =  null;
	}

	public HomeCastEvent(final int iEvent, final Bitmap bitmap) {
		super();
		miEvent = iEvent;
		mHomeCast = null;
		mszUrl = "";
		mBitmap = bitmap;
	}
}
