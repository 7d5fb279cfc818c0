/*
 * Drives the pager end to end through AppHarness. Each test starts a fresh app with its main page
 * loaded. It then acts as a page's script (bridge calls through app.call), the drawer, the back
 * key or a finger would. Finally it checks the pager's layer count, current layer, inner-view
 * margins and spinner. app.advance moves simulated time on after each action, so slides, timeouts
 * and loads have ended before the asserts run. The helpers read a layer's WebView through Browser
 * and its inner view's left margin, which the tests expect to be 0 once a page has slid fully into
 * view.
 */
package com.torrilia.mygui.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrilia.testing.AppHarness;
import com.torrilia.testing.Browser;
import com.torrilia.www.mcast.R;
import com.torrilia.www.mcast.SettingsView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jdeferred2.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pager's jobs, run through the app: pages from the stand-in server, bridge calls as pages
 * make them.
 */
@RunWith(RobolectricTestRunner.class)
public class PagerJobsTest {
    /**
     * Pages under the harness server's default port. The asserts expect loads of these to gain the
     * application parameter, as normaliseUrl adds it.
     */
    static final String SITE = "http://127.0.0.1:18080/site/";
    /**
     * An app root whose last path segment equals AppHarness.SALON. Tests set it with setRootUrl
     * before the search and layer bridge calls.
     */
    static final String APP = "http://127.0.0.1:18080/app/3f2a9c4e-1b7d-4e8a-9c61-5d0e2f4a7b10/";
    /**
     * Port 1 on the loopback address. Tests use loads of this URL as ones that fail, to check
     * rejection, the error snackbar and that the spinner goes away.
     */
    static final String DOWN = "http://127.0.0.1:1/down";

    AppHarness app;
    Pager pager;

    @Before
    public void setUp() {
        app = AppHarness.start();
        // Read after start(), because AppHarness.reset clears Pager's statics. This is therefore
        // the instance the new app uses, not one left from an earlier test.
        pager = Pager.getSingleton();
    }

    @After
    public void tearDown() {
        // Destroys activity and services and stops the server, so the next test can start its own
        // on the same port.
        app.stop();
    }

    /** Opens a page on top as a page's script does (AndroidObject.load(url, true)). */
    PagerLayer open(String szUrl) {
        // With true, load opens the URL as a new page on top; the call returns the new layer's
        // uuid.
        String szUuid = (String) app.call("load", szUrl, true);
        // Waits until the pager knows the uuid and no load is running. The extra second afterwards
        // lets the slide-in end, so left() reads 0.
        app.waitFor(() -> pager.getPage(szUuid) != null && !pager.mbLoading);
        app.advance(1000);
        return pager.getPage(szUuid);
    }

    static Browser browser(PagerLayer layer) {
        // Casts the user data to WebHtml, so it fails on a native layer such as the settings page.
        return Browser.of(((WebHtml) layer.getUserData()).getControl());
    }

    static String url(PagerLayer layer) {
        return browser(layer).getLastLoadedUrl();
    }

    static int left(PagerLayer layer) {
        // 0 when the layer sits in place, 200 after a 200 px drag right, and minus the pager width
        // when hidden to the left.
        return ((FrameLayout.LayoutParams) layer.mInnerView.getLayoutParams()).leftMargin;
    }

    int spinner() {
        // The tests expect VISIBLE while a load runs and GONE after it ends or fails.
        return pager.mProgressContainer.getVisibility();
    }

    static MotionEvent touch(long lTime, int iAction, float fX, float fY) {
        // Down time and meta state are fixed at 0; only event time, action and position vary.
        return MotionEvent.obtain(0, lTime, iAction, fX, fY, 0);
    }

    /** A finger put down, moved by (fDx, fDy) in ten steps of 10 ms, and lifted. */
    static void drag(View view, float fX, float fY, float fDx, float fDy) {
        view.dispatchTouchEvent(touch(1000, MotionEvent.ACTION_DOWN, fX, fY));
        for (int i = 1; i <= 10; i++) {
            // Example: drag(top, 200, 100, 0, 1200) moves to y = 220, 340 … 1300 at t = 1010 …
            // 1100. The lift follows at t = 1110, y = 1300.
            view.dispatchTouchEvent(touch(1000 + i * 10, MotionEvent.ACTION_MOVE, fX + fDx * i / 10, fY + fDy * i / 10));
        }
        view.dispatchTouchEvent(touch(1110, MotionEvent.ACTION_UP, fX + fDx, fY + fDy));
    }

    @Test
    public void opensAPageOnTopFromTheMenuAndFromAPage() {
        app.drawer(R.id.nav_credits);
        // Credits opens on top of the main page, so two layers exist once its load ends.
        app.waitFor(() -> pager.getCount() == 2 && !pager.mbLoading);
        PagerLayer credits = pager.getCurrentLayer();
        // A relative menu path resolves against the root URL and gains the application parameter.
        assertEquals(pager.getRootUrl() + "credits?application=HomeCast", url(credits));
        app.advance(1000);
        assertEquals(0, left(credits));
        // The floating back button shows once a page is above the main one.
        assertTrue(PagerBackButton.getSingleton().isVisible());

        PagerLayer support = open(SITE + "support");
        assertSame(support, pager.getCurrentLayer());
        // A page's own load on top adds a third layer and makes it current.
        assertEquals(3, pager.getCount());
        assertTrue(browser(support).getHtml().contains("Support"));
    }

    @Test
    public void startLoadLoadsIntoTheVisiblePageAndHidesTheOthers() {
        PagerLayer top = open(SITE + "support");
        app.call("startLoad", SITE + "legal");
        app.advance(1000);
        // startLoad loads into the visible top layer and drops the others, so the count falls from
        // 2 to 1 while the same layer stays current.
        assertEquals(1, pager.getCount());
        assertSame(top, pager.getCurrentLayer());
        assertEquals(SITE + "legal?application=HomeCast", url(top));
        assertEquals(View.GONE, spinner());
    }

    @Test
    public void reloadLoadsIntoTheVisiblePage() {
        PagerLayer page = pager.getCurrentLayer();
        // reload takes a whole URL. pageReload below takes a path that is resolved against the
        // root URL.
        app.call("reload", SITE + "privacy");
        app.advance(1000);
        assertEquals(SITE + "privacy?application=HomeCast", url(page));
        app.call("pageReload", "contact");
        app.advance(1000);
        assertEquals(pager.getRootUrl() + "contact?application=HomeCast", url(page));
        assertEquals(View.GONE, spinner());
    }

    @Test
    public void closePageSlidesItAwayAndDropsIt() {
        PagerLayer top = open(SITE + "support");
        // After the slide-out the pager forgets the uuid and the view is detached from its parent.
        app.call("closePage", top.getUuid());
        app.advance(1000);
        assertEquals(1, pager.getCount());
        assertNull(pager.getPage(top.getUuid()));
        assertNull(top.getParent());
    }

    @Test
    public void aSlowSlideAwayStillDropsThePage() {
        PagerLayer top = open(SITE + "support");
        // Calls hide directly with a fraction argument of 0.5, and allows 1500 ms rather than 1000
        // for the view to be removed.
        top.hide(true, 0.5f, true);
        app.advance(1500);
        assertNull(top.getParent());
    }

    @Test
    public void reloadWithNoPageLeftFails() {
        // Closing the main page itself leaves no layers at all.
        app.call("closePage", pager.getCurrentLayer().getUuid());
        app.advance(1000);
        assertEquals(0, pager.getCount());
        // With no layer to load into, reload's promise is rejected.
        Promise reload = pager.reload(SITE + "legal");
        app.advance(100);
        assertTrue(reload.isRejected());
    }

    @Test
    public void clearAllDropsEveryPage() {
        PagerLayer main = pager.getCurrentLayer();
        PagerLayer top = open(SITE + "support");
        // There is no advance here: clearAll detaches every layer at once.
        pager.clearAll();
        assertEquals(0, pager.getCount());
        assertNull(main.getParent());
        assertNull(top.getParent());
    }

    @Test
    public void backButtonSkippedWhenTheLayoutHasNone() {
        View button = app.mActivity.findViewById(R.id.floating_back);
        ((ViewGroup) button.getParent()).removeView(button);
        PagerBackButton.getSingleton().init();
        assertNull(PagerBackButton.getSingleton().mFloatingAction);
    }

    @Test
    public void backByKeyPageButtonAndOverlay() {
        open(SITE + "support");
        open(SITE + "legal");
        open(SITE + "privacy");
        open(SITE + "contact");
        app.back();
        app.advance(1000);
        // The count goes 5, then 4 after the back key, 3 after the page's doBack and 2 after the
        // floating button.
        assertEquals(4, pager.getCount());
        app.call("doBack");
        app.advance(1000);
        assertEquals(3, pager.getCount());
        assertTrue(PagerBackButton.getSingleton().isVisible());
        PagerBackButton.getSingleton().mFloatingAction.performClick();
        app.advance(1000);
        assertEquals(2, pager.getCount());
        pager.showMainOverlay();
        // A tap on the overlay shown by showMainOverlay closes the top page. Only the main page is
        // left, so the back button hides.
        pager.mpFullOverlay.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 10, 10));
        pager.mpFullOverlay.dispatchTouchEvent(touch(10, MotionEvent.ACTION_UP, 10, 10));
        app.advance(1000);
        assertEquals(1, pager.getCount());
        assertFalse(PagerBackButton.getSingleton().isVisible());

        // A page's doBack while a page opened from the menu is still loading cancels that load.
        app.drawerMenu().performIdentifierAction(R.id.nav_credits, 0);
        // No time passes between picking credits and this call, so the credits load is still
        // pending when doBack arrives.
        app.browser().call("doBack");
        app.advance(1000);
        assertEquals(1, pager.getCount());
    }

    @Test
    public void swipeRightTakesThePageAway() {
        PagerLayer top = open(SITE + "support");
        top.dispatchTouchEvent(touch(1000, MotionEvent.ACTION_DOWN, 100, 300));
        for (int i = 1; i <= 5; i++) {
            // Five moves of 40 px right with y almost still take x from 140 to 300. The layer
            // follows by the 200 px from the down point.
            top.dispatchTouchEvent(touch(1000 + i * 10, MotionEvent.ACTION_MOVE, 100 + i * 40, 302));
        }
        assertEquals(200, left(top));
        // Lifting after a 200 px drag in 60 ms lets the page slide away and be removed.
        top.dispatchTouchEvent(touch(1060, MotionEvent.ACTION_UP, 300, 302));
        app.advance(1000);
        assertEquals(1, pager.getCount());
        assertNotSame(top, pager.getCurrentLayer());
    }

    /** Robolectric's view animations never call View.onAnimationEnd, which ends the spinner's move. */
    static void spinnerSettles(SwipeRefreshLayout refresh) throws Exception {
        // getDeclaredField finds only SwipeRefreshLayout's own private circle-view field.
        // onAnimationEnd is then looked up on that view's class and invoked on it.
        Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        circle.setAccessible(true);
        Method end = circle.get(refresh).getClass().getMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(circle.get(refresh));
    }

    @Test
    public void pullToRefreshReloadsTheStartPageAlone() throws Exception {
        PagerLayer top = open(SITE + "support");
        // A 1200 px pull down from y = 100 starts a refresh on the top layer.
        drag(top, 200, 100, 0, 1200);
        assertTrue(top.mSwipeRefresh.isRefreshing());
        spinnerSettles(top.mSwipeRefresh);
        app.advance(1000);
        // The refresh leaves only the pulled layer, now showing the site's start page.
        assertEquals(1, pager.getCount());
        assertSame(top, pager.getCurrentLayer());
        assertEquals(SITE + "main?application=HomeCast", url(top));
        assertFalse(top.mSwipeRefresh.isRefreshing());
        assertEquals(View.GONE, spinner());
    }

    @Test
    public void searchFillsTheBottomPageWithTheLastQuery() {
        app.call("setRootUrl", APP);
        // The 1500 ms covers the search timeout and the page's load.
        app.call("searchUrl", "search?search=Gravel");
        app.advance(1500);
        PagerLayer search = pager.getSearchPage();
        assertTrue(pager.isSearchVisible());
        // topMargin 0 means the search page has slid fully into view.
        assertEquals(0, ((FrameLayout.LayoutParams) search.mInnerView.getLayoutParams()).topMargin);
        // query_id=1 is the first query since start, appended after the application parameter.
        assertEquals(APP + "search?search=Gravel&application=HomeCast&query_id=1", pager.getSearchUrl());
        assertTrue(browser(search).getHtml().contains("data-query-id=\"1\""));
        assertTrue(browser(search).getHtml().contains("Gravel"));
        assertTrue(pager.isSearchPagePopulated());
    }

    @Test
    public void sidePanelShowsThePagesHtmlAndHides() {
        app.call("setRootUrl", APP);
        // With flags 0, the HTML is shown in a panel on the right side, which slides in to left 0.
        app.call("layer", "panel-1", "<p id=\"hello\">Hello panel</p>", "right", 0);
        app.advance(1500);
        PagerLayer panel = pager.getPage("panel-1");
        // The low three bits of the state hold the open or closed value that is compared with
        // LAYER_OPEN.
        assertEquals(PagerLayer.LAYER_OPEN, panel.getState() & 7);
        assertEquals(0, left(panel));
        assertTrue(browser(panel).getHtml().contains("data-layer-id=\"panel-1\""));
        assertTrue(browser(panel).getHtml().contains("<p id=\"hello\">Hello panel</p>"));
        app.call("layerHide", "panel-1");
        app.advance(1500);
        assertNull(pager.getPage("panel-1"));
    }

    @Test
    public void pageResizedFromItsScript() {
        app.call("setRootUrl", APP);
        app.call("layer", "sized", "<p>menu</p>", "right", PagerLayer.LAYER_FIT_WIDTH | PagerLayer.LAYER_FIT_HEIGHT);
        app.advance(1500);
        PagerLayer panel = pager.getPage("sized");
        float fDensity = app.mActivity.getResources().getDisplayMetrics().density;
        app.call("updateWidth", "sized", 100);
        app.call("updateHeight", "sized", 50);
        app.advance(100);
        // With both fit flags the page's script sets the size in dp, scaled by density. At density
        // 2 on a 720 px-wide pager, 100 × 50 becomes 200 × 100 px and the right panel's left
        // margin is 720 − 200 = 520.
        assertEquals((int) (100 * fDensity), panel.mInnerView.getLayoutParams().width);
        assertEquals((int) (50 * fDensity), panel.mInnerView.getLayoutParams().height);
        assertEquals(pager.getWidth() - (int) (100 * fDensity), left(panel));

        assertTrue((Boolean) app.call("isElementVisible", "sized", 0, 10, 0, 10));
        // The same call is false when the second number is 100000 and when the id names no page.
        assertFalse((Boolean) app.call("isElementVisible", "sized", 0, 100000, 0, 10));
        assertFalse((Boolean) app.call("isElementVisible", "no-such-page", 0, 10, 0, 10));
    }

    @Test
    public void opensInTheExternalBrowserOrItsFallback() {
        app.call("popupLoad", SITE + "legal");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The external view intent carries the URL as given, without the application parameter.
        assertEquals(SITE + "legal", intent.getDataString());

        // Only a web browser is installed: the market link fails and the fallback opens.
        ComponentName browserApp = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browserApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browserApp, filter);
        // checkActivities(true) makes starting an activity that nothing resolves throw. The market
        // link therefore fails and only the http fallback is started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        app.call("popupLoadFallBack", "market://details?id=org.example", SITE + "www");
        assertEquals(SITE + "www", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void nativeViewAsATopPage() {
        app.drawer(R.id.nav_settings);
        app.advance(1500);
        PagerLayer settings = pager.getCurrentLayer();
        assertTrue(settings.mLayerView instanceof SettingsView);
        // A native settings view becomes a top-most window in the activity's MainLayout rather
        // than a pager layer.
        assertTrue(pager.mTopMostWindows.contains(settings));
        assertSame(app.mActivity.findViewById(R.id.MainLayout), settings.getParent());
        assertEquals(0, left(settings));
        app.back();
        app.advance(1500);
        // Back removes the settings window, leaving the main page alone.
        assertTrue(pager.mTopMostWindows.isEmpty());
        assertEquals(1, pager.getCount());
    }

    @Test
    public void triggersReachEveryPage() {
        PagerLayer main = pager.getCurrentLayer();
        PagerLayer top = open(SITE + "support");
        app.call("javaPostMessage", "hello");
        // Each trigger becomes a CustomEvent script in every page. javaPostMessage's text comes
        // with a null second detail entry, and pagerNotifyChange names the event after its first
        // argument.
        app.call("pagerNotifyChange", "class", "7", "ad", "odd");
        app.advance(100);
        for (PagerLayer page : new PagerLayer[]{main, top}) {
            assertTrue(browser(page).getScripts().contains(
                    "document.dispatchEvent(new CustomEvent(\"application-postmessage\", {detail: [\"hello\",null]}));"));
            assertTrue(browser(page).getScripts().contains(
                    "document.dispatchEvent(new CustomEvent(\"application-notify-class\", {detail: [\"7\",\"ad\",\"odd\"]}));"));
        }
    }

    @Test
    public void spinnerWhileLoadingAndErrorWhenALoadFails() throws Exception {
        // The logo tap starts a load: the spinner shows at once and is gone a second later.
        app.mActivity.findViewById(R.id.btn_home_logo).performClick();
        assertEquals(View.VISIBLE, spinner());
        app.advance(1000);
        assertEquals(View.GONE, spinner());

        // A failed browse adds no layer and shows the failed URL, with the application parameter,
        // in a snackbar.
        app.call("browse", DOWN);
        app.advance(1000);
        assertEquals(1, pager.getCount());
        TextView snack = app.mActivity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(DOWN + "?application=HomeCast", snack.getText().toString());

        // A failed reload or refresh takes the spinner down too.
        app.call("reload", DOWN);
        app.advance(1000);
        assertEquals(View.GONE, spinner());
        PagerLayer page = pager.getCurrentLayer();
        // With the server stopped, the pull-to-refresh load fails as well.
        app.mServer.stop();
        drag(page, 200, 100, 0, 1200);
        spinnerSettles(page.mSwipeRefresh);
        app.advance(1000);
        assertEquals(View.GONE, spinner());
    }
}
