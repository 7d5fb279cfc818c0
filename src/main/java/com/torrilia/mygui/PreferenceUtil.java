/*
 * Every getter and setter reaches the same default shared preferences, through mpContext when it
 * is set and otherwise the application context. The int overloads first turn the resource id into
 * a key through key, then delegate to the string-keyed form. A Uri is stored as its string form,
 * and an empty string stands for a null Uri.
 */
package com.torrilia.mygui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * The application's settings: one shared preferences file whatever context is set. The int
 * overloads take a string resource and key on its entry name (not its value: several settings
 * hold "true"/"false" and would share a key).
 */
public class PreferenceUtil {

    /**
     * When non-null, this replaces the application context both for opening the preferences and
     * for resolving resource keys in key.
     */
    public static Context mpContext = null;

    private static SharedPreferences getPreferences() {
        Context ctx = mpContext != null ? mpContext : ApplicationSingleton.getContext();
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    private static String key(int iResKey) {
        Context ctx = mpContext != null ? mpContext : ApplicationSingleton.getContext();
        // The key follows the resource's name in XML, so renaming the resource makes earlier
        // stored values unreachable under the new key.
        return ctx.getResources().getResourceEntryName(iResKey);
    }

    public static String getSharedPreferenceString(String szKey) {
        return getSharedPreferenceString(szKey, "");
    }

    public static String getSharedPreferenceString(String szKey, String szDefault) {
        return getPreferences().getString(szKey, szDefault);
    }

    public static String getSharedPreferenceString(int iResKey) {
        return getSharedPreferenceString(key(iResKey), "");
    }

    public static String getSharedPreferenceString(int iResKey, String szDefault) {
        return getSharedPreferenceString(key(iResKey), szDefault);
    }

    public static void setSharedPreferenceString(String szKey, String szValue) {
        // apply returns at once and writes to disk in the background, so a failed write is not
        // reported; reads in the same process see the new value immediately.
        getPreferences().edit().putString(szKey, szValue).apply();
    }

    public static void setSharedPreferenceString(int iResKey, String szValue) {
        setSharedPreferenceString(key(iResKey), szValue);
    }

    public static int getSharedPreferenceInt(String szKey, int iDefault) {
        return getPreferences().getInt(szKey, iDefault);
    }

    public static int getSharedPreferenceInt(int iResKey, int iDefault) {
        return getSharedPreferenceInt(key(iResKey), iDefault);
    }

    public static void setSharedPreferenceInt(String szKey, int iValue) {
        getPreferences().edit().putInt(szKey, iValue).apply();
    }

    public static boolean getSharedPreferenceBoolean(String szKey, boolean bDefault) {
        return getPreferences().getBoolean(szKey, bDefault);
    }

    public static boolean getSharedPreferenceBoolean(int iResKey, boolean bDefault) {
        return getSharedPreferenceBoolean(key(iResKey), bDefault);
    }

    public static void setSharedPreferenceBoolean(String szKey, boolean bValue) {
        getPreferences().edit().putBoolean(szKey, bValue).apply();
    }

    public static void setSharedPreferenceBoolean(int iResKey, boolean bValue) {
        setSharedPreferenceBoolean(key(iResKey), bValue);
    }

    /**
     * Null when unset.
     */
    public static Uri getSharedPreferenceUri(int iResKey) {
        return getSharedPreferenceUri(key(iResKey));
    }

    static Uri getSharedPreferenceUri(String szKey) {
        String szUri = getSharedPreferenceString(szKey, "");
        // The setter stores "" for a null Uri, and a stored value that Define.isset rejects comes
        // back as null instead of being parsed.
        return Define.isset(szUri) ? Uri.parse(szUri) : null;
    }

    public static void setSharedPreferenceUri(int iResKey, Uri uri) {
        setSharedPreferenceString(key(iResKey), uri == null ? "" : uri.toString());
    }
}
