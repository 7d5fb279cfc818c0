/*
 * Runs the app from launch through AppHarness and checks the start sequence, the offline screen
 * and its retry, the home logo, the order in which back closes things, and a stop and resume.
 * launch lets a test watch the splash before start-up ends, and launch(false) gives the case
 * without the site. The other tests use start. MAIN is the page URL expected when no HomeCast is
 * open.
 */
package com.torrilia.www.mcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.torrilia.mygui.pager.Pager;
import com.torrilia.mygui.ui.slidinguppanel.SlidingUpPanelLayout;
import com.torrilia.testing.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up, the offline screen, the home logo, back and the lifecycle, through the running app. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * The main page URL: shown after start-up and reloaded by the home logo while no HomeCast is
     * open.
     */
    static final String MAIN = "http://127.0.0.1:18080/site/main?application=HomeCast";
    AppHarness app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void startShowsTheSplashThenTheMainPageThenTheScreen() {
        app = AppHarness.launch();
        View splash = app.mActivity.findViewById(R.id.SplashScreenView);
        assertEquals(View.VISIBLE, splash.getVisibility());
        app.waitFor(() -> app.mActivity.mbApplicationStarted);
        // The splash can still be up when mbApplicationStarted turns true, so more time passes
        // before it is checked as gone.
        app.advance(1000);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(MAIN, app.url());
        assertEquals("HOMECAST", ((TextView) app.mActivity.findViewById(R.id.app_name)).getText().toString());
        assertEquals(View.GONE, app.mActivity.findViewById(R.id.has_no_connection).getVisibility());
        // The keep-screen-on flag must be clear on the main page.
        assertEquals(0, app.mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(app.mActivity.mbConnected);
    }

    @Test
    public void withoutTheSiteTheOfflineScreenShowsAndRetryRestarts() {
        app = AppHarness.launch(false);
        app.waitFor(() -> app.mActivity.mbApplicationStarted);
        app.advance(1000);
        // Without the site, the offline view shows and mbConnected stays false.
        assertEquals(View.VISIBLE, app.mActivity.findViewById(R.id.has_no_connection).getVisibility());
        assertFalse(app.mActivity.mbConnected);

        app.mActivity.findViewById(R.id.btn_retry).performClick();
        app.idle();
        // Retry restarts instead of reloading: the activity finishes and a new MainActivity is
        // started.
        assertTrue(app.mActivity.isFinishing());
        Intent restart = shadowOf(app.mActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Tested with a bit mask, since other flags may be set with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theHomeLogoReloadsTheMainPageOrTheHomeCastApp() {
        app = AppHarness.start();
        app.drawer(R.id.nav_credits);
        app.waitFor(() -> app.url().contains("/credits?"));
        // With no HomeCast open, the logo returns to MAIN from any page.
        app.mActivity.findViewById(R.id.btn_home_logo).performClick();
        app.waitFor(() -> MAIN.equals(app.url()));

        app.openHomeCast(AppHarness.SALON);
        app.toolbar(R.id.nav_new);
        app.waitFor(() -> app.url().contains("/new"));
        app.mActivity.findViewById(R.id.btn_home_logo).performClick();
        // With a HomeCast open, the logo loads that HomeCast's app root instead of MAIN.
        app.waitFor(() -> app.url().endsWith("/app/" + AppHarness.SALON + "/?application=HomeCast"));
    }

    @Test
    public void backClosesTheDrawerThenTheCastPanelThenThePlayerThenPagesThenTheApp() {
        app = AppHarness.start();
        app.drawer(R.id.nav_credits);
        // The credits page is a second layer, left for back to pop later.
        app.waitFor(() -> Pager.getSingleton().getCount() == 2);
        DrawerLayout drawer = app.mActivity.findViewById(R.id.RootLayout);
        SlidingUpPanelLayout cast = app.mActivity.findViewById(R.id.cast_sliding_layout);
        SlidingUpPanelLayout player = app.mActivity.findViewById(R.id.player_sliding_inner);
        // The drawer opens without animation and the player is expanded: the first two things back
        // must close.
        drawer.openDrawer(GravityCompat.START, false);
        player.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        app.advance(1000);
        app.back();
        app.advance(1000);
        // The first back closes only the drawer, and the player stays expanded.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, player.getPanelState());

        cast.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        app.advance(1000);
        app.back();
        app.advance(1000);
        // With the cast panel expanded too, back collapses the cast panel before the player.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, cast.getPanelState());
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, player.getPanelState());
        app.back();
        app.advance(1000);
        // The next back collapses the player while both pages remain.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, player.getPanelState());
        assertEquals(2, Pager.getSingleton().getCount());
        app.back();
        app.advance(1000);
        // Then back pops the credits page, and the app keeps running on the base page.
        assertEquals(1, Pager.getSingleton().getCount());
        assertFalse(app.mActivity.isFinishing());
        app.back();
        // Only back on the last page finishes the activity.
        assertTrue(app.mActivity.isFinishing());
    }

    @Test
    public void stopAndResumeKeepTheScreenWorking() {
        app = AppHarness.start();
        // Counts the application-wakeup scripts run in the browser so far; after resume there must
        // be exactly one more.
        long iWakeups = app.browser().getScripts().stream().filter(s -> s.contains("application-wakeup")).count();
        app.mController.pause().stop();
        app.advance(1000);
        // restart then resume, the order Android uses after a stop.
        app.mController.restart().resume();
        app.advance(1000);
        assertEquals(iWakeups + 1, app.browser().getScripts().stream().filter(s -> s.contains("application-wakeup")).count());
        app.drawer(R.id.nav_credits);
        app.waitFor(() -> app.url().contains("/credits?"));
        // After the stop and resume, a page call still reaches the app: notificOk puts its text on
        // screen.
        app.call("notificOk", "still here");
        app.waitFor(() -> AppHarness.findText(app.mActivity.getWindow().getDecorView(), "still here") != null);
    }
}
