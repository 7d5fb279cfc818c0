package com.torrilia.mygui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.torrilia.mygui.pager.Pager;
import com.torrilia.mygui.pager.WebHtml;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * State shared by the whole application: the main activity, the current user and HomeCast, the
 * HomeCast list, and the helpers every part calls (HTTP JSON queries, JS triggers, dialogs).
 * A plain object, not an Application: MainActivity replaces mInstance at each start.
 */
public class ApplicationSingleton {

    public static ApplicationSingleton mInstance = null;

    public List<JSONObject> mHomeCastList = new ArrayList<>();
    public JSONObject mUserJsonData = null;
    public String mszTagCurrentUser = "";
    public String mszTagCurrentHomeCast = "";
    public String mszTagCurrentUserJsonData = "";
    public String mszUserAuth = "";
    public String mszUserSid = "";

    private Context mContext = null;
    private Activity mActivity = null;
    private ViewGroup mMainView = null;
    private RequestQueue mRequestQueue = null;
    private boolean mbUpdated = false;
    private boolean mbUpdateChecked = false;
    private boolean mbLockTouchScreen = false;

    /**
     * Made by javaTrigger; Pager hands it to every web page through javaTriggerCall.
     */
    public static class TriggerEvent {
        public final String mszTrigger;
        public final String mszData1;
        public final String mszData2;

        public TriggerEvent(String szTrigger, String szData1, String szData2) {
            mszTrigger = szTrigger;
            mszData1 = szData1;
            mszData2 = szData2;
        }
    }

    //************************************************* STATIC *************************************************

    public static ApplicationSingleton getSingleton() {
        return mInstance;
    }

    public static Activity getMainActivity() {
        return mInstance == null ? null : mInstance.mActivity;
    }

    /**
     * The main activity (themed, can start activities and build views), else the context given
     * to initialize.
     */
    public static Context getContext() {
        if (mInstance == null)
            return null;
        return mInstance.mActivity != null ? mInstance.mActivity : mInstance.mContext;
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static String getString(int iResId) {
        return getContext().getString(iResId);
    }

    /**
     * Modal dialog with an OK button on the main activity.
     */
    public static void alert(final String szTitle, final String szMessage) {
        final Activity activity = getMainActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(szTitle)
                        .setMessage(szMessage)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Creates szRoot/szDir with its parents; true when the folder exists afterwards.
     */
    public static boolean createDir(String szRoot, String szDir) {
        File path = new File(szRoot, szDir);
        if (!path.exists() && !path.mkdirs()) {
            Log.e("ApplicationSingleton", "Problem creating " + path.getAbsolutePath());
            return false;
        }
        return path.isDirectory();
    }

    public static boolean isDebugBuild() {
        Context ctx = getContext();
        return ctx != null && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    //************************************************* INSTANCE *************************************************

    public void initialize(Context ctx) {
        mContext = ctx;
        if (ctx instanceof Activity)
            mActivity = (Activity) ctx;
        mRequestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Context getApplicationContext() {
        return mContext.getApplicationContext();
    }

    public void setMainView(ViewGroup view) {
        mMainView = view;
    }

    public ViewGroup getMainView() {
        return mMainView;
    }

    /**
     * Immersive mode: the navigation bar hides until the user swipes it in.
     */
    public void hideNavigationBar() {
        if (mActivity == null)
            return;
        mActivity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void showNavigationBar() {
        if (mActivity == null)
            return;
        mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /** The app's one request queue, shared by its own queries and the activity's. */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getContext().getApplicationContext());
        return mRequestQueue;
    }

    private static String errorText(VolleyError error) {
        if (error.networkResponse != null)
            return "HTTP " + error.networkResponse.statusCode;
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }

    /**
     * GET of a JSON object. Resolves the parsed object, or rejects with an error text; both on
     * the main thread, whatever thread called.
     */
    public Promise<JSONObject, String, Integer> httpQueryJSON(String szUrl) {
        final DeferredObject<JSONObject, String, Integer> deferred = new DeferredObject<>();
        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.GET, szUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        deferred.resolve(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        deferred.reject(errorText(error));
                    }
                });
        request.setShouldCache(false);
        getRequestQueue().add(request);
        return deferred.promise();
    }

    /**
     * GET of an image, resolved on the main thread.
     */
    public Promise<Bitmap, String, Integer> loadBitmap(String szUrl) {
        final DeferredObject<Bitmap, String, Integer> deferred = new DeferredObject<>();
        ImageRequest request = new ImageRequest(szUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        deferred.resolve(response);
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        deferred.reject(errorText(error));
                    }
                });
        getRequestQueue().add(request);
        return deferred.promise();
    }

    /**
     * The session id: the homecast_sid cookie of the current HomeCast, else the one the page
     * stored (preference "Sid").
     */
    public String getUserSid() {
        if (Define.isset(mszUserSid))
            return mszUserSid;
        return PreferenceUtil.getSharedPreferenceString("Sid", "");
    }

    public String getUserUuid() {
        return mszTagCurrentUser;
    }

    public void setUpdated() {
        mbUpdated = true;
    }

    public boolean isUpdated() {
        return mbUpdated;
    }

    public boolean canCheckUpdate() {
        return !mbUpdateChecked;
    }

    public void updateChecked() {
        mbUpdateChecked = true;
    }

    public boolean isActivityRunning(Class<?> activityClass) {
        return mActivity != null && activityClass.isInstance(mActivity)
                && !mActivity.isFinishing() && !mActivity.isDestroyed();
    }

    /**
     * Brings the task of the main activity to the front.
     */
    public void moveToFront() {
        if (mActivity == null)
            return;
        Intent intent = new Intent(getApplicationContext(), mActivity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    public void openMarket(String szPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + szPackageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + szPackageName));
            getApplicationContext().startActivity(intent);
        }
    }

    public void lockTouchScreen() {
        mbLockTouchScreen = true;
    }

    public void unLockTouchScreen() {
        mbLockTouchScreen = false;
    }

    public boolean isLockTouchScreen() {
        return mbLockTouchScreen;
    }

    //************************************************* JAVASCRIPT *************************************************

    public void javaTrigger(String szEvent) {
        javaTrigger(szEvent, null, null);
    }

    public void javaTrigger(String szEvent, String szData1) {
        javaTrigger(szEvent, szData1, null);
    }

    /**
     * Sends the event to every web page: Pager gets the TriggerEvent on the UI thread and forwards
     * it to each one. It is handed over directly, not through EventBus, so a trigger sent while the
     * Pager is released (onStart's application-wakeup comes before onResume) still reaches them.
     */
    public void javaTrigger(String szEvent, String szData1, String szData2) {
        final TriggerEvent event = new TriggerEvent(szEvent, szData1, szData2);
        if (mActivity != null && Pager.getSingleton() != null)
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Pager.getSingleton().onEvent(event);
                }
            });
    }

    public void javaTriggerCall(WebHtml page, String szEvent, String szData1, String szData2) {
        javaTriggerCall(page, szEvent, new String[]{szData1, szData2});
    }

    public void javaTriggerCall(WebHtml page, String szEvent, String szData1, String szData2, String szData3) {
        javaTriggerCall(page, szEvent, new String[]{szData1, szData2, szData3});
    }

    /**
     * Fires the trigger in the page as a DOM event: document gets a CustomEvent named after the
     * trigger whose detail is the array of parameters (null stays null). Runs on the UI thread.
     */
    private void javaTriggerCall(final WebHtml page, String szEvent, String[] vData) {
        String[] vQuoted = new String[vData.length];
        for (int i = 0; i < vData.length; i++)
            vQuoted[i] = vData[i] == null ? "null" : JSONObject.quote(vData[i]);
        final String szScript = "document.dispatchEvent(new CustomEvent(" + JSONObject.quote(szEvent)
                + ", {detail: [" + String.join(",", Arrays.asList(vQuoted)) + "]}));";
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (page.getControl() != null)
                    page.evaluateJavascript(szScript, null);
            }
        });
    }

    /**
     * Reports an error to the user.
     */
    public void javaError(final String szMessage) {
        Log.e("javaError", String.valueOf(szMessage));
        final Context ctx = getContext();
        if (mActivity == null)
            return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, String.valueOf(szMessage), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The whole window against its visible part (without status bar, navigation bar, keyboard).
     */
    public SizeEvent getEventSize() {
        View decor = mActivity.getWindow().getDecorView();
        Rect rcVisible = new Rect();
        decor.getWindowVisibleDisplayFrame(rcVisible);
        Rect rcGlobal = new Rect(0, 0, decor.getWidth(), decor.getHeight());
        return new SizeEvent(rcGlobal, rcVisible);
    }

    public SystemUtil.OrientationManager.ScreenOrientation getScreenOrientation() {
        return SystemUtil.OrientationManager.getScreenOrientation(mActivity);
    }
}
