package com.torrilia.www.mcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.Switch;

import com.torrilia.mygui.PreferenceUtil;
import com.torrilia.testing.AppHarness;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The launcher badge: the count of news since the user signed in to the HomeCast. */
@RunWith(RobolectricTestRunner.class)
public class BadgeJobsTest {
    static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    AppHarness app;

    @After
    public void tearDown() {
        app.stop();
    }

    static ResolveInfo component(String szName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "fr.neamar.kiss";
        info.activityInfo.name = szName;
        return info;
    }

    /** The count the home screen shows on the app's icon, -1 when none was ever sent. */
    static int badge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int iCount = -1;
        for (Intent intent : sent) {
            if (BADGE.equals(intent.getAction())) {
                iCount = intent.getIntExtra("badge_count", -1);
            }
        }
        return iCount;
    }

    @Test
    public void showsTheNewsSinceLoginWhileTheSwitchIsOn() throws Exception {
        // The home screen: a launcher that shows counts on icons.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), component("fr.neamar.kiss.MainActivity"));
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), component("fr.neamar.kiss.BadgeReceiver"));
        app = AppHarness.start();
        app.openHomeCast("3f2a9c4e-1b7d-4e8a-9c61-5d0e2f4a7b10");
        PreferenceUtil.mpContext = app.mActivity;
        String szApp = app.mServer.getBaseUrl() + "/app/3f2a9c4e-1b7d-4e8a-9c61-5d0e2f4a7b10/";
        assertEquals(szApp, PreferenceUtil.getSharedPreferenceString("login_url"));

        // The switch is on by default: signing in scheduled the alarm that starts the badge service.
        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(BadgeAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        long lThreads = DownloadJobsTest.dispatchers();
        alarm.operation.send();
        app.idle();
        app.advance(60000);
        app.waitFor(() -> badge() == 0);

        // Someone publishes a playlist a moment later: one piece of news on the next poll.
        Thread.sleep(1100);
        HttpURLConnection post = (HttpURLConnection) new URL(szApp + "ajax_query?command=store-playlist&user_uuid=other").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("name=Fresh&genre=Jazz&confidentiality=1&queue=%5B%5D".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
        app.advance(60000);
        app.waitFor(() -> badge() == 1);
        // Every poll goes through the service's one queue.
        assertTrue(DownloadJobsTest.dispatchers() - lThreads <= 4);

        // Off in the settings: no alarm, the service stops and the count goes.
        app.drawer(R.id.nav_settings);
        app.advance(1000);
        ((Switch) app.mActivity.findViewById(R.id.bMonitorBadge)).setChecked(false);
        app.idle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(BadgeService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        app.mServices.get(BadgeService.class).onDestroy();
        assertEquals(0, badge());
        app.advance(60000);
        app.idle();
        assertEquals(0, badge());
    }
}
