/*
 * Launcher-badge poller: onStartService schedules a repeating timer named BadgeTimeout. Each tick
 * sends a GET query to the stored login_url for items since login_time and sets the app icon badge
 * to the length of the reply's news array. The isRunning flag keeps repeated starts from
 * scheduling a second timer, and the stop and destroy paths clear the same named timer. A
 * STOP_SERVICE BadgeEvent makes the service stop itself.
 */
package com.torrilia.www.mcast;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.torrilia.mygui.AbstractService;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.DoTimeoutManager;
import com.torrilia.mygui.PreferenceUtil;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BadgeService extends AbstractService {
    static int BADGE_TIMEOUT = 1800;
    private Context context;
    /**
     * True from the first onStartService until onDestroy; while it is true, further starts do
     * nothing.
     */
    private boolean isRunning;
    /**
     * One queue for every tick's query, made at the first one and stopped when the service is destroyed.
     */
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        this.context = this;
        this.isRunning = false;
        super.onCreate();
    }

    /**
     * Clears the timer, stops the shared queue so no further requests are dispatched, and sets the
     * badge back to zero.
     */
    @Override
    public void onDestroy() {
        this.isRunning = false;
        Log.v("Service Thread ", "STOP SERVICE !!!!!!!!!!!!!");
        DoTimeoutManager.getSingleton().clearTimeOut("BadgeTimeout");
        if (mRequestQueue != null)
            mRequestQueue.stop();
        ShortcutBadger.applyCount(context, 0);
        stopSelf();
    }

    @Override
    public void onStopService() {
        Log.v("Service Thread ", "STOP SERVICE !!!!!!!!!!!!!");
        ShortcutBadger.applyCount(context, 0);
        DoTimeoutManager.getSingleton().clearTimeOut("BadgeTimeout");
        stopSelf();
    }

    @Override
    public void onStartService() {
        Log.v("Service Thread", "################################### Service is Created!");
        if (this.isRunning == false) {
            this.isRunning = true;

            PreferenceUtil.mpContext = context;
            // The interval is read with the resource id as key. When it is unset, the resource's
            // own text is parsed as an int, and a non-numeric text would throw here.
            int timeout = PreferenceUtil.getSharedPreferenceInt(R.string.iMSNewMonitorTimeOut, Integer.parseInt(getString(R.string.iMSNewMonitorTimeOut)));
            DoTimeoutManager.getSingleton().repeatTimeOut("BadgeTimeout", timeout, new Runnable() {
                @Override
                public void run() {
                    // Set again on every tick because PreferenceUtil keeps one static context that
                    // other components, such as BadgeAlarm, also overwrite.
                    PreferenceUtil.mpContext = context;
                    String szurl = PreferenceUtil.getSharedPreferenceString("login_url");

                    int last_time = PreferenceUtil.getSharedPreferenceInt("login_time", 0);
                    if (Define.isset(szurl)) {
                        if (mRequestQueue == null)
                            mRequestQueue = Volley.newRequestQueue(context);
                        // login_url is used as a plain prefix, so it must end where the ajax_query
                        // path can be appended; last_time is 0 when no login time is stored.
                        String url = szurl + "ajax_query?command=last-in&last_time=" + last_time;
                        final StringRequest req = new StringRequest(StringRequest.Method.GET, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String result) {
                                        // Stays 0 when news is missing or null, which clears the
                                        // badge; a news array of three entries makes the badge
                                        // show 3. Malformed JSON throws before applyCount, leaving
                                        // the badge as it was.
                                        int iCount = 0;
                                        try {
                                            JSONObject json = new JSONObject(result);
                                            if (json.isNull("news") ==false ) {
                                                JSONArray news = json.getJSONArray("news");
                                                iCount = news.length();
                                            }
                                            ShortcutBadger.applyCount(context, iCount);
                                        }
                                        catch (JSONException e)
                                        {
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    // Network errors are ignored, and the badge keeps its last
                                    // count until a later tick succeeds.
                                    @Override
                                    public void onErrorResponse(VolleyError e) {
                                    }
                                });

                        // Caching is off, so every tick fetches fresh counts; the retry policy has
                        // a 0 ms initial timeout, one retry and a backoff multiplier of 1.
                        req.setShouldCache(false);
                        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
                        mRequestQueue.add(req);
                    }
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onReceiveMessage(Message message) {
    }

    /**
     * Unlike onDestroy and onStopService, this path leaves the badge count as it is.
     */
    @Override
    public void onDestroyService() {
        Log.v("Service Thread", "################################### Service is Destroyed!");
        DoTimeoutManager.getSingleton().clearTimeOut("BadgeTimeout");
        stopSelf();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BadgeEvent event) {
        switch (event.miEvent) {
            case BadgeEvent.STOP_SERVICE:
                stopSelf();
                break;
        }
    }
}
