/*
 * Drives the running app through AppHarness to check the drawer, the toolbar actions, the search
 * view and whether menu items are visible and enabled. Every test except the state table opens the
 * SALON HomeCast first, so the HomeCast items have a target. The state table skips the network.
 * Through set, it writes login state, user, HomeCast, loaded flag and locals straight into
 * MainActivity and the application singleton, then makes the menus recompute. The assert helpers
 * look up each id in the Menu they are given, and on failure they report the item's title.
 */
package com.torrilia.www.mcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.pager.Pager;
import com.torrilia.mygui.pager.WebHtml;
import com.torrilia.testing.AppHarness;
import com.torrilia.www.mcast.playlist.Playlist;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer, the toolbar actions, the search and the menu state table. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Each test assigns this before anything else, and tearDown stops it after every test.
     */
    AppHarness app;

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        app.stop();
    }

    @Test
    public void drawerItemsOpenTheirPagesTheBrowserTheStoreAndTheSettings() {
        app = AppHarness.start();
        app.openHomeCast(AppHarness.SALON);
        // Each row pairs a drawer item id with the page segment expected in the URL,
        // /app/<HomeCast id>/<segment>?. nav_home comes last and expects "main".
        Object[][] aPages = {{R.id.nav_myplaylist, "playlists_view"}, {R.id.nav_new, "new"}, {R.id.nav_historic, "historic"},
                {R.id.nav_admin_sessions, "adm_session"}, {R.id.nav_admin_users, "adm_user"}, {R.id.nav_admin_site, "adm_site"},
                {R.id.nav_myaccount, "user"}, {R.id.nav_credits, "credits"}, {R.id.nav_contributors, "contributors"},
                {R.id.nav_qrcode, "qrcode"}, {R.id.nav_home, "main"}};
        for (Object[] page : aPages) {
            app.drawer((Integer) page[0]);
            // The trailing "?" makes a segment match only when the query string follows it
            // directly. So "new" must end the path rather than start a longer segment.
            app.waitFor(() -> app.url().contains("/app/" + AppHarness.SALON + "/" + page[1] + "?"));
        }
        // This array runs in parallel with the names below: index i pairs a drawer id with its
        // site path, e.g. nav_legal with "/site/legal".
        int[] aSites = {R.id.nav_support, R.id.nav_contact, R.id.nav_legal, R.id.nav_privacy, R.id.nav_www};
        String[] aszSites = {"support", "contact", "legal", "privacy", "www"};
        for (int i = 0; i < aSites.length; i++) {
            app.drawer(aSites[i]);
            // Gives the drawer's handling time to run before the started intent is read.
            app.advance(400);
            // These items are expected to leave the app with an ACTION_VIEW intent started on the
            // activity, instead of loading a page in the pager.
            Intent view = shadowOf(app.mActivity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://127.0.0.1:18080/site/" + aszSites[i], view.getDataString());
        }
        app.drawer(R.id.nav_update);
        app.advance(400);
        // The store intent is read from the application, not from the activity, so it is expected
        // to be started from the application context.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.torrilia.www.mcast", store.getDataString());
        app.drawer(R.id.nav_settings);
        app.advance(400);
        // Settings opens as a pager layer whose view is a SettingsView, not as a web page.
        assertTrue(Pager.getSingleton().getCurrentLayer().mLayerView instanceof SettingsView);
    }

    @Test
    public void toolbarActionsOpenHomeNewGenresAndPlaylist() {
        app = AppHarness.start();
        app.openHomeCast(AppHarness.SALON);
        app.toolbar(R.id.nav_new);
        // The new page pushes a second pager layer. With two layers the home action becomes
        // enabled.
        app.waitFor(() -> app.url().contains("/new?") && Pager.getSingleton().getCount() == 2);
        assertTrue(app.toolbarMenu().findItem(R.id.nav_home).isEnabled());
        app.toolbar(R.id.nav_home);
        // Home pops back to the single base layer.
        app.waitFor(() -> Pager.getSingleton().getCount() == 1);
        app.toolbar(R.id.nav_type);
        app.advance(500);
        // The genres action is expected to put a view showing "Genres" somewhere under the
        // window's decor view.
        assertTrue(AppHarness.findText(app.mActivity.getWindow().getDecorView(), "Genres") != null);
        app.toolbar(R.id.nav_playlist);
        app.advance(500);
        assertTrue(Playlist.getSingleton().getView().isShown());
    }

    @Test
    public void searchTypesDebouncedLoadsTheSearchPageAndCollapses() {
        app = AppHarness.start();
        app.openHomeCast(AppHarness.SALON);
        MenuItem search = app.toolbarMenu().findItem(R.id.nav_search);
        // Expanding the search action view hides the other toolbar actions, such as nav_new.
        search.expandActionView();
        app.idle();
        assertFalse(app.toolbarMenu().findItem(R.id.nav_new).isVisible());
        EditText text = search.getActionView().findViewById(R.id.search_txt);
        text.setText("ja");
        app.advance(300);
        // The two edits are 300 apart, and the search text is still empty right after the second.
        // So the search waits longer than 300 after the last keystroke, and only "jazz" is
        // searched, never "ja".
        text.setText("jazz");
        app.advance(300);
        assertEquals("", Pager.getSingleton().getSearchText());
        app.waitFor(() -> "jazz".equals(Pager.getSingleton().getSearchText()));
        // The search page carries its WebHtml as user data, and that page's control is expected to
        // be the WebView loading the search URL.
        WebHtml page = (WebHtml) Pager.getSingleton().getSearchPage().getUserData();
        // String.valueOf turns a null URL into "null", and a control that is not a WebView gives
        // "". Either way the wait keeps polling instead of throwing before the page has a URL.
        app.waitFor(() -> String.valueOf(page.getControl() instanceof android.webkit.WebView ? ((android.webkit.WebView) page.getControl()).getUrl() : "").contains("search?search=jazz"));
        search.collapseActionView();
        app.idle();
        // Collapsing the search brings the other actions back and hides the search page.
        assertTrue(app.toolbarMenu().findItem(R.id.nav_new).isVisible());
        assertFalse(Pager.getSingleton().isSearchVisible());
    }

    /** Rows: login state, profile, HomeCast, its page loaded, locals, playlist loaded. */
    @Test
    public void menuStateTable() throws Exception {
        app = AppHarness.start();
        MainActivity ma = app.mActivity;
        // The same Menu objects are checked after every set call, so the items must be updated,
        // not replaced.
        Menu drawer = app.drawerMenu(), bar = app.toolbarMenu();
        // The names sit under "user". The account item's title is expected to be first and last
        // name joined by one space.
        JSONObject user = new JSONObject("{\"user\":{\"user_prenom\":\"Claire\",\"user_nom\":\"Dupont\"}}");

        set(ma, 2, null, null, false, null);
        // Login state 2 with nothing else set: among these items only register, the HomeCast
        // picker and settings are shown, and no toolbar action is.
        assertVisible(drawer, R.id.nav_register, R.id.nav_homecast, R.id.nav_settings);
        assertHidden(drawer, R.id.nav_myaccount, R.id.nav_logoff, R.id.nav_home, R.id.nav_genre, R.id.nav_admin);
        assertHidden(bar, R.id.nav_home, R.id.nav_type, R.id.nav_search, R.id.nav_playlist, R.id.nav_new);

        set(ma, 1, user, null, false, null);
        // State 1 with user data shows the account and log-off items and hides register.
        assertVisible(drawer, R.id.nav_myaccount, R.id.nav_logoff);
        assertHidden(drawer, R.id.nav_register);
        assertEquals("Claire Dupont", drawer.findItem(R.id.nav_myaccount).getTitle().toString());
        set(ma, 1, null, null, false, null);
        // State 1 without user data shows neither the account item nor register.
        assertHidden(drawer, R.id.nav_myaccount, R.id.nav_register);

        // Any non-null HomeCast object turns on the HomeCast items. Only app_uuid is given here.
        JSONObject homecast = new JSONObject("{\"app_uuid\":\"x\"}");
        set(ma, 0, null, homecast, false, null);
        assertVisible(drawer, R.id.nav_home, R.id.nav_myplaylist, R.id.nav_new, R.id.nav_historic, R.id.nav_contributors, R.id.nav_credits, R.id.nav_qrcode);
        // Genre and admin stay hidden here, and no locals are set yet.
        assertHidden(drawer, R.id.nav_genre, R.id.nav_admin);
        assertVisible(bar, R.id.nav_home, R.id.nav_type, R.id.nav_search, R.id.nav_playlist, R.id.nav_new);
        // With a HomeCast but no loaded page, the toolbar actions are shown but disabled, with
        // their icons at alpha 64 of 255.
        assertDimmed(bar, R.id.nav_home, R.id.nav_type, R.id.nav_search, R.id.nav_playlist, R.id.nav_new);

        set(ma, 0, null, homecast, true, null);
        // Once the page is loaded, search and new light up. Type waits for locals (below) and
        // playlist for a loaded playlist.
        assertLit(bar, R.id.nav_search, R.id.nav_new);
        assertDimmed(bar, R.id.nav_type, R.id.nav_playlist, R.id.nav_home);

        set(ma, 0, null, homecast, true, new JSONObject("{\"genres\":[]}"));
        // Locals, even with an empty genres array, light the type action and show the genre drawer
        // item.
        assertLit(bar, R.id.nav_type);
        assertVisible(drawer, R.id.nav_genre);
        Playlist.getSingleton().enqueueSong("{\"szId\":\"101\",\"szHomeCast\":\"x\"}");
        ma.onMenuOptionChange();
        // After a song is queued and the menu recomputed, the playlist action's enabled state must
        // equal Playlist.isLoaded, whatever that is at this moment.
        assertEquals(Playlist.getSingleton().isLoaded(), bar.findItem(R.id.nav_playlist).isEnabled());
    }

    /**
     * Writes one row of state into the activity fields and the application singleton, then
     * recomputes both menus. onMenuOptionChange has to come last, or the menus would still show
     * the previous row.
     */
    static void set(MainActivity ma, int iLogin, JSONObject user, JSONObject homecast, boolean bLoaded, JSONObject locals) {
        ma.miLoginState = iLogin;
        ApplicationSingleton.getSingleton().mUserJsonData = user;
        ma.mpCurrentHomeCast = homecast;
        ma.mbHomeCastConnected = bLoaded;
        ma.mpHomeCastLocals = locals;
        ma.onMenuOptionChange();
    }

    static void assertVisible(Menu menu, int... aIds) {
        // Fails on the first id that breaks the rule, and the message starts with that item's
        // title.
        for (int id : aIds) assertTrue(menu.findItem(id).getTitle() + " visible", menu.findItem(id).isVisible());
    }

    static void assertHidden(Menu menu, int... aIds) {
        for (int id : aIds) assertFalse(menu.findItem(id).getTitle() + " hidden", menu.findItem(id).isVisible());
    }

    /**
     * Dimmed means disabled with the icon alpha at 64. Lit, below, means enabled with alpha 255,
     * fully opaque. Both helpers call getIcon, so every id passed must have an icon.
     */
    static void assertDimmed(Menu menu, int... aIds) {
        for (int id : aIds) {
            assertFalse(menu.findItem(id).getTitle() + " disabled", menu.findItem(id).isEnabled());
            assertEquals(64, menu.findItem(id).getIcon().getAlpha());
        }
    }

    static void assertLit(Menu menu, int... aIds) {
        for (int id : aIds) {
            assertTrue(menu.findItem(id).getTitle() + " enabled", menu.findItem(id).isEnabled());
            assertEquals(255, menu.findItem(id).getIcon().getAlpha());
        }
    }
}
