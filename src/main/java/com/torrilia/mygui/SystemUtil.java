/*
 * Gathers static helpers for the screen, the keyboard, URLs and the local network. Most reach
 * resources or the main activity through ApplicationSingleton. The keyboard helpers dereference
 * the main activity and need one to be registered. isLocalAddress parses a dotted IPv4 string into
 * four bytes and compares it with each IPv4 address of every interface that is up, masked by that
 * address's prefix. urlCompare matches two URLs part by part, using private helpers that supply a
 * default port and strip a trailing slash from the path.
 */
package com.torrilia.mygui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Small static helpers on screen, keyboard, URLs and the local network.
 */
public class SystemUtil {

    public static class OrientationManager {
        public enum ScreenOrientation {
            LANDSCAPE, REVERSED_LANDSCAPE, PORTRAIT, REVERSED_PORTRAIT
        }

        /**
         * From the configuration and the display rotation: rotations 180 and 270 are the
         * reversed ones.
         */
        public static ScreenOrientation getScreenOrientation(Activity activity) {
            int iRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            boolean bReversed = iRotation == Surface.ROTATION_180 || iRotation == Surface.ROTATION_270;
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                return bReversed ? ScreenOrientation.REVERSED_LANDSCAPE : ScreenOrientation.LANDSCAPE;
            return bReversed ? ScreenOrientation.REVERSED_PORTRAIT : ScreenOrientation.PORTRAIT;
        }
    }

    /**
     * A colour attribute of the main activity's theme.
     */
    public static int getThemeColor(@AttrRes int iAttr) {
        Context ctx = ApplicationSingleton.getMainActivity();
        // Falls back to the application context's theme when no main activity is registered.
        return ThemeStoreExtend.getColor(ctx != null ? ctx : ApplicationSingleton.getContext(), iAttr);
    }

    public static int getStatusBarHeight() {
        int iResId = ApplicationSingleton.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and the height is then
        // reported as 0.
        return iResId > 0 ? ApplicationSingleton.getResources().getDimensionPixelSize(iResId) : 0;
    }

    public static int dp2px(int iDp) {
        // Rounds rather than truncates: 16 dp at density 2.75 gives 44 px.
        return Math.round(iDp * ApplicationSingleton.getResources().getDisplayMetrics().density);
    }

    public static int getDisplayWidth() {
        return ApplicationSingleton.getResources().getDisplayMetrics().widthPixels;
    }

    public static void showSoftKeyboard() {
        Activity activity = ApplicationSingleton.getMainActivity();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        else
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideSoftKeyboard() {
        Activity activity = ApplicationSingleton.getMainActivity();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static byte[] parseIPv4(String szIp) {
        if (szIp == null)
            return null;
        String[] aszPart = szIp.trim().split("\\.");
        if (aszPart.length != 4)
            return null;
        byte[] ip = new byte[4];
        try {
            for (int i = 0; i < 4; i++) {
                int iPart = Integer.parseInt(aszPart[i]);
                if (iPart < 0 || iPart > 255)
                    return null;
                // Values 128 to 255 become negative bytes, so 192 is stored as -64; readers mask
                // with 0xff to recover 192.
                ip[i] = (byte) iPart;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return ip;
    }

    /**
     * True when the IPv4 address lies in the subnet of one of this device's interfaces (the
     * HomeCast is then reached by its local URL).
     */
    public static boolean isLocalAddress(String szIp) {
        byte[] ip = parseIPv4(szIp);
        if (ip == null)
            return false;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp())
                    continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress address = ia.getAddress();
                    byte[] own = address.getAddress();
                    // Only 4-byte IPv4 addresses are compared; 16-byte IPv6 addresses are skipped.
                    if (own.length != 4)
                        continue;
                    int iPrefix = ia.getNetworkPrefixLength();
                    int iMask = iPrefix == 0 ? 0 : -1 << (32 - iPrefix);
                    int iOwn = ((own[0] & 0xff) << 24) | ((own[1] & 0xff) << 16) | ((own[2] & 0xff) << 8) | (own[3] & 0xff);
                    int iIp = ((ip[0] & 0xff) << 24) | ((ip[1] & 0xff) << 16) | ((ip[2] & 0xff) << 8) | (ip[3] & 0xff);
                    if ((iOwn & iMask) == (iIp & iMask))
                        return true;
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces, including a null enumeration passed to
            // Collections.list, counts as not local.
            return false;
        }
        return false;
    }

    /**
     * The URL as a base ending in "/", ready for a relative path to be appended.
     */
    public static String urlNormalise(String szUrl) {
        if (szUrl == null)
            return "";
        szUrl = szUrl.trim();
        return szUrl.endsWith("/") ? szUrl : szUrl + "/";
    }

    /**
     * "x.y.z" as x*10000 + y*100 + z; 0 when it is not a version.
     */
    public static int stringToVersion(String szVersion) {
        int iVersion = 0;
        try {
            for (String szPart : szVersion.trim().split("\\.", 3))
                iVersion = iVersion * 100 + Integer.parseInt(szPart);
        } catch (Exception e) {
            return 0;
        }
        return iVersion;
    }

    private static int port(Uri uri) {
        if (uri.getPort() != -1)
            return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static String path(Uri uri) {
        String szPath = uri.getPath() == null ? "" : uri.getPath();
        // Removes one trailing slash, so "/a/" matches "/a", but "/a//" still ends in "/".
        return szPath.endsWith("/") ? szPath.substring(0, szPath.length() - 1) : szPath;
    }

    /**
     * True when both URLs denote the same page: scheme and host in any case, the default port,
     * a trailing "/" and the fragment do not matter; the query does.
     */
    public static boolean urlCompare(String szUrl1, String szUrl2) {
        if (szUrl1 == null || szUrl2 == null)
            return szUrl1 == szUrl2;
        Uri uri1 = Uri.parse(szUrl1.trim());
        Uri uri2 = Uri.parse(szUrl2.trim());
        return equalsIgnoreCase(uri1.getScheme(), uri2.getScheme())
                && equalsIgnoreCase(uri1.getHost(), uri2.getHost())
                && port(uri1) == port(uri2)
                && path(uri1).equals(path(uri2))
                && String.valueOf(uri1.getQuery()).equals(String.valueOf(uri2.getQuery()));
    }

    private static boolean equalsIgnoreCase(String sz1, String sz2) {
        return sz1 == null ? sz2 == null : sz1.equalsIgnoreCase(sz2);
    }

    /**
     * URL-safe Base64 of the UTF-8 bytes, without padding or line breaks.
     */
    public static String base64UrlEncode(String szText) {
        // URL_SAFE uses "-" and "_" in place of "+" and "/".
        return Base64.encodeToString(szText.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Draws a drawable resource (bitmap or vector) into a bitmap.
     */
    public static Bitmap ressourceToBitmap(@DrawableRes int iResId) {
        Drawable drawable = ContextCompat.getDrawable(ApplicationSingleton.getContext(), iResId);
        // A drawable without an intrinsic size reports -1, and clamping to 1 keeps createBitmap
        // from rejecting a non-positive size.
        int iWidth = Math.max(drawable.getIntrinsicWidth(), 1);
        int iHeight = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A drawable's bounds start empty, so without this call nothing would be painted.
        drawable.setBounds(0, 0, iWidth, iHeight);
        drawable.draw(canvas);
        return bitmap;
    }
}
