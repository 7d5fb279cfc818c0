/*
 * Checks under Robolectric that an ActivityBase which handles rotation itself posts an
 * OrientationEvent and then a SizeEvent on the EventBus when the screen turns from portrait to
 * landscape. The two subscriber methods collect events in arrival order. The test subscribes only
 * after setup and a looper idle, so events from startup are not counted, and it unsubscribes in a
 * finally block so a failure leaves no subscriber behind for later tests.
 */
package com.torrilia.mygui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityBaseTest {
    /**
     * In arrival order; the test reads the first entry as the orientation and the last as the
     * size.
     */
    private final List<Object> mEvents = new ArrayList<>();

    @Subscribe
    public void onEvent(OrientationEvent event) { mEvents.add(event); }

    @Subscribe
    public void onEvent(SizeEvent event) { mEvents.add(event); }

    @Test
    public void turningTheScreenPostsTheOrientationAndTheNewVisibleSize() {
        // Starting in portrait makes the later switch to land a real orientation change.
        RuntimeEnvironment.setQualifiers("port");
        // Handles its turns itself, as MainActivity does (configChanges in the manifest).
        ActivityInfo info = new ActivityInfo();
        info.name = ActivityBase.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        // With both flags declared, configurationChange delivers the change to the running
        // activity instead of recreating it.
        info.configChanges = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        ActivityController<ActivityBase> controller = Robolectric.buildActivity(ActivityBase.class);
        // A fresh singleton bound to the not yet created activity is in place before setup runs
        // the lifecycle.
        ApplicationSingleton.mInstance = new ApplicationSingleton();
        ApplicationSingleton.mInstance.initialize(controller.get());
        controller.setup();
        // Runs posted startup work now, so its events fire before this test subscribes.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().register(this);
        try {
            // "+land" adds to the current qualifiers, so only the orientation changes.
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // Index 0 must be the orientation event, so it has to be posted before any size event.
        OrientationEvent orientation = (OrientationEvent) mEvents.get(0);
        assertEquals(SystemUtil.OrientationManager.ScreenOrientation.LANDSCAPE, orientation.mOrientation);
        SizeEvent size = (SizeEvent) mEvents.get(mEvents.size() - 1);
        assertTrue(size.mrcVisible.width() > size.mrcVisible.height());
    }
}
