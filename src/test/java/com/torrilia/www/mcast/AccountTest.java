/*
 * Tests logging in and out. Each test starts the app through AppHarness into the app field, and
 * tearDown stops it. The first test reaches the login page from the drawer's register item, logs
 * in, and checks the drawer titles, the stored preferences and the singleton's user fields; it
 * then calls the bridge's logOut and checks that all of these are cleared. The second test opens a
 * HomeCast whose pages already keep an empty cookie, checks that the session id is still read,
 * logs in, and then uses the drawer's log-off item.
 */
package com.torrilia.www.mcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.PreferenceUtil;
import com.torrilia.testing.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in and out: JS logIn / logOut, the drawer's log-off and register items. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    AppHarness app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void logInFetchesTheProfileAndHomeCastsAndLogOutClearsThem() {
        app = AppHarness.start();
        app.drawer(R.id.nav_register);
        // Only the URL prefix is checked, so the query string the register item adds may vary.
        app.waitFor(() -> app.url().startsWith("http://127.0.0.1:18080/site/login?"));
        app.logIn();
        assertEquals("Claire Dupont", app.drawerMenu().findItem(R.id.nav_myaccount).getTitle().toString());
        assertTrue(app.drawerMenu().findItem(R.id.nav_logoff).isVisible());
        assertFalse(app.drawerMenu().findItem(R.id.nav_register).isVisible());
        // Login is checked in three places: the stored user id, the stored profile JSON and the
        // auth token kept in the singleton.
        assertEquals(AppHarness.USER, PreferenceUtil.getSharedPreferenceString("user_uuid", ""));
        assertTrue(PreferenceUtil.getSharedPreferenceString("user_json", "").contains("Dupont"));
        assertEquals(AppHarness.AUTH, ApplicationSingleton.getSingleton().mszUserAuth);

        app.call("logOut");
        // Lets the work started by the bridge call finish before the cleared state is checked.
        app.idle();
        assertNull(ApplicationSingleton.getSingleton().mUserJsonData);
        assertEquals(0, ApplicationSingleton.getSingleton().mHomeCastList.size());
        // The default "x" tells an emptied value apart from a missing key: only a stored "" makes
        // this pass.
        assertEquals("", PreferenceUtil.getSharedPreferenceString("user_uuid", "x"));
        assertFalse(app.drawerMenu().findItem(R.id.nav_myaccount).isVisible());
        assertTrue(app.drawerMenu().findItem(R.id.nav_register).isVisible());
    }

    @Test
    public void drawerLogOffLeavesTheHomeCastAndLoadsTheLogoutPage() {
        app = AppHarness.start();
        // The HomeCast's pages also keep a cookie with no value: the session id is still read.
        String szApp = "http://127.0.0.1:18080/app/" + AppHarness.SALON + "/";
        // Set before the HomeCast opens, so the sid cookie checked below has to sit beside a
        // cookie that has no value.
        CookieManager.getInstance().setCookie(szApp, "lang=");
        app.openHomeCast(AppHarness.SALON);
        assertFalse(ApplicationSingleton.getSingleton().mszUserSid.isEmpty());
        assertTrue(CookieManager.getInstance().getCookie(szApp).contains("homecast_sid=" + ApplicationSingleton.getSingleton().mszUserSid));
        app.call("logIn", AppHarness.USER, AppHarness.AUTH);
        app.idle();
        // While a HomeCast is open, the header shows its name; after log-off it shows the app's
        // own title again.
        assertEquals("SALON MUSIC", ((TextView) app.mActivity.findViewById(R.id.app_name)).getText().toString());

        app.drawer(R.id.nav_logoff);
        app.waitFor(() -> app.url().startsWith("http://127.0.0.1:18080/site/logout?"));
        assertNull(app.mActivity.mpCurrentHomeCast);
        assertEquals("HOMECAST", ((TextView) app.mActivity.findViewById(R.id.app_name)).getText().toString());
        assertFalse(app.toolbarMenu().findItem(R.id.nav_new).isVisible());
        assertFalse(app.drawerMenu().findItem(R.id.nav_logoff).isVisible());
        // The logout page must load as a normal page, so the offline screen stays hidden.
        assertEquals(View.GONE, app.mActivity.findViewById(R.id.has_no_connection).getVisibility());
    }
}
