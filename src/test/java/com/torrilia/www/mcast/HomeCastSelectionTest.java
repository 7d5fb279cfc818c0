/*
 * Exercises HomeCast selection through the running app: most tests log in, open the selector from
 * the drawer and act on its RecyclerView rows, dialogs or page calls, then check both what is
 * shown and what the harness server's register endpoint returns. The rules section calls
 * MainActivity's openHomeCast and addHomeCast directly to pin down which address is chosen and how
 * entries with the same uuid are merged. The helpers read shared singletons
 * (ApplicationSingleton's HomeCast list, Pager's genre page, Playlist), so each test starts its
 * own harness and tearDown stops it.
 */
package com.torrilia.www.mcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.BarcodeCaptureActivity;
import com.torrilia.mygui.HomeCastAdapter;
import com.torrilia.mygui.HomeCastSelector;
import com.torrilia.mygui.pager.Pager;
import com.torrilia.mygui.pager.PagerLayer;
import com.torrilia.mygui.pager.WebHtml;
import com.torrilia.testing.AppHarness;
import com.torrilia.www.mcast.playlist.Playlist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The HomeCast selection jobs through the running app, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeCastSelectionTest {
    /**
     * User, auth and Salon ids come from the harness, so the server's data and these tests use the
     * same values.
     */
    static final String USER = AppHarness.USER, AUTH = AppHarness.AUTH, SALON = AppHarness.SALON;
    static final String GARAGE = "8b4e1d2c-6a3f-4f09-b2d7-1c9e0a5f3e22";
    static final String STUDIO = "c1d2e3f4-a5b6-4c7d-8e9f-0a1b2c3d4e33";
    static final String JAZZ = "0b1c2d3e-4f50-4a61-8b72-c3d4e5f60718", ROCK = "1c2d3e4f-5061-4b72-9c83-d4e5f6071829";

    /**
     * Stays null if a test fails before starting the harness, which is why tearDown checks it.
     */
    AppHarness app;

    @After
    public void tearDown() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void selectorListsTheHomeCastsWithNameMottoAndLogo() {
        app = loggedIn();
        app.drawer(R.id.nav_homecast);
        HomeCastSelector selector = app.mActivity.mpSelectorHomeCast;
        // The logged-in user's list holds two HomeCasts, Salon and Garage, so two rows means it
        // has been bound.
        app.waitFor(() -> selector.mHomeCastView.isShown() && selector.mListAdapterView.getChildCount() == 2);
        View salon = row(0), garage = row(1);
        assertEquals("Salon", text(salon, com.torrilia.mygui.R.id.title));
        assertEquals("Music in the living room", text(salon, com.torrilia.mygui.R.id.motto));
        assertEquals("Garage", text(garage, com.torrilia.mygui.R.id.title));
        // Only a HomeCast the user registered himself (poid 2) can be deleted.
        assertEquals(View.VISIBLE, salon.findViewById(com.torrilia.mygui.R.id.btn_delete).getVisibility());
        assertEquals(View.GONE, garage.findViewById(com.torrilia.mygui.R.id.btn_delete).getVisibility());
        // The placeholder logo gives way to the box's own (a solid square of the box's colour).
        app.waitFor(() -> centre(row(0)) == Color.parseColor("#2e7d32"));

        Toolbar toolbar = selector.mHomeCastView.findViewById(com.torrilia.mygui.R.id.toolbar);
        // Clicks every ImageButton in the toolbar, which closes the selector view.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        app.waitFor(() -> !selector.mHomeCastView.isShown());
        // The page call selectHomeCast reopens the selector.
        app.call("selectHomeCast");
        app.waitFor(() -> selector.mHomeCastView.isShown());
    }

    @Test
    public void aRecycledRowShowsOnlyItsNewEntry() {
        app = loggedIn();
        openSelector();
        HomeCastAdapter adapter = app.mActivity.mpSelectorHomeCast.mListAdapter;
        int iGreen = Color.parseColor("#2e7d32");
        app.waitFor(() -> centre(row(0)) == iGreen);
        // A row starts Salon's logo download, then is recycled for Garage, here without a motto.
        adapter.getAt(0).mPosterBitmap = null;
        adapter.getAt(1).mHomeCast.remove("motto");
        // A holder made outside the list is bound twice in a row, which imitates the RecyclerView
        // recycling a row before the first bind's logo download completes.
        HomeCastAdapter.ViewHolder holder = adapter.onCreateViewHolder(app.mActivity.mpSelectorHomeCast.mListAdapterView, 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // Salon's logo still reaches Salon's own entry once it is downloaded.
        app.waitFor(() -> pixel(adapter.getAt(0).mPosterBitmap) == iGreen);
        // Garage (switched off) keeps the placeholder logo.
        assertSame(adapter.getAt(1).mPosterBitmap, ((BitmapDrawable) ((ImageView) holder.itemView.findViewById(com.torrilia.mygui.R.id.poster)).getDrawable()).getBitmap());
        // With the motto removed, the row falls back to the default motto string.
        assertEquals(app.mActivity.getString(com.torrilia.mygui.R.string.szDefaultMotto), text(holder.itemView, com.torrilia.mygui.R.id.motto));
        assertEquals(View.GONE, holder.itemView.findViewById(com.torrilia.mygui.R.id.btn_delete).getVisibility());
    }

    @Test
    public void pickingAHomeCastOpensItsAppByItsLocalAddress() {
        app = loggedIn();
        app.drawer(R.id.nav_homecast);
        app.waitFor(() -> app.mActivity.mpSelectorHomeCast.mListAdapterView.getChildCount() == 2);
        // A real down and up touch at the row's centre, so the selection goes through the list's
        // own click handling.
        tap(app.mActivity.mpSelectorHomeCast.mListAdapterView, 0);
        // The local name does not resolve: the local IP opens the app page.
        waitForApp(SALON);
        assertFalse(app.mActivity.mpSelectorHomeCast.mHomeCastView.isShown());
        // The URL is built from the local IP address, as the box URL on the harness server, with
        // the auth uuid as a query parameter.
        assertTrue(app.url(), app.url().startsWith("http://127.0.0.1:" + AppHarness.PORT + "/app/" + SALON + "/?auth_uuid=" + AUTH));
        assertEquals("SALON MUSIC", ((TextView) app.mActivity.findViewById(R.id.app_name)).getText().toString());
        // Opening is complete once the locals are loaded and the genre item in the toolbar is
        // enabled.
        app.waitFor(() -> app.mActivity.mpHomeCastLocals != null && app.toolbarMenu().findItem(R.id.nav_type).isEnabled());
        assertTrue(Playlist.getSingleton().isLoaded());
    }

    @Test
    public void aHomeCastThatCannotBeJoinedLeavesTheOpenOneAsItWas() {
        app = loggedIn();
        // An upper-case uuid still opens Salon, so the uuid is matched regardless of case.
        app.call("openHomeCast", SALON.toUpperCase());
        waitForApp(SALON);
        app.waitFor(() -> app.toolbarMenu().findItem(R.id.nav_type).isEnabled());
        // Kept to prove that the failed join below leaves the open page where it was.
        String szUrl = app.url();

        app.call("openHomeCast", GARAGE);
        // Once the error is shown and the drawer item is enabled again, the failed attempt is
        // over.
        app.waitFor(() -> shows("Cannot join the HomeCast Garage.") && app.drawerMenu().findItem(R.id.nav_homecast).isEnabled());
        assertEquals(szUrl, app.url());
        assertTrue(app.toolbarMenu().findItem(R.id.nav_type).isEnabled());
        assertNotNull(app.mActivity.mpHomeCastLocals);

        // Studio is not in the list at this point, so a different message is shown.
        app.call("openHomeCast", STUDIO);
        app.waitFor(() -> shows("This HomeCast is not in your list."));
    }

    @Test
    public void addingAHomeCastByItsId() {
        app = loggedIn();
        openSelector();
        MaterialDialog dialog = addDialog();
        EditText uuid = dialog.getCustomView().findViewById(com.torrilia.mygui.R.id.homecastuuid);
        // 32 hex digits without dashes, typed as a user would.
        String szDigits = STUDIO.replace("-", "");
        // Typing one character at a time lets the input mask react to each keystroke; after 31
        // digits the button is still grey.
        for (char c : szDigits.substring(0, 31).toCharArray()) {
            uuid.append(String.valueOf(c));
        }
        assertEquals(Color.parseColor("#cccccc"), dialog.getActionButton(DialogAction.POSITIVE).getCurrentTextColor());
        uuid.append(szDigits.substring(31));
        // The mask puts in the dashes; a whole uuid turns the button green.
        assertEquals(STUDIO, uuid.getText().toString());
        // The mask inserted the dashes, so the text matches the uuid, and the full uuid turns the
        // button green.
        assertEquals(Color.parseColor("#37b24d"), dialog.getActionButton(DialogAction.POSITIVE).getCurrentTextColor());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // A newly added HomeCast goes to the top of the list.
        app.waitFor(() -> uuids().indexOf(STUDIO) == 0 && "Studio".equals(text(row(0), com.torrilia.mygui.R.id.title)));
        // The server itself now links Studio to the user.
        assertTrue(get("register/get_homecast_user?user_uuid=" + USER).contains(STUDIO));

        add("00000000-0000-4000-8000-000000000000");
        app.waitFor(() -> shows("This HomeCast is not in your list."));
        // With the server down, adding Garage fails with a network error and leaves the list at
        // three entries.
        app.mServer.stop();
        add(GARAGE);
        app.waitFor(() -> shows("Network error: please check your connection."));
        assertEquals(3, uuids().size());
    }

    @Test
    public void addingAHomeCastByItsQrCode() throws Exception {
        app = loggedIn();
        openSelector();
        // The neutral button of the add dialog starts the barcode scanner for a result.
        addDialog().getActionButton(DialogAction.NEUTRAL).performClick();
        app.idle();
        ShadowActivity.IntentForResult scan = shadowOf(app.mActivity).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan is asked for with auto focus on and the flash off.
        assertTrue(scan.intent.getBooleanExtra("AutoFocus", false));
        assertFalse(scan.intent.getBooleanExtra("UseFlash", true));

        // The camera sees the QR code that the HomeCast's qrcode page shows (its box URL).
        BitMatrix code = new QRCodeWriter().encode("http://127.0.0.1:" + AppHarness.PORT + "/box/" + STUDIO + "/", BarcodeFormat.QR_CODE, 240, 240);
        // Turns the matrix into a black-and-white bitmap, pixel by pixel, at the same 240 by 240
        // size.
        Bitmap image = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                image.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The image is written as a PNG to a temporary file whose path is handed to the scanner
        // through a system property.
        File file = File.createTempFile("qrcode", ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set only for the duration of the scan and cleared in finally, so no later test sees it.
        System.setProperty("camera.image", file.getPath());
        try {
            // The scanner is built with the intent the app started, so it runs with the same
            // extras.
            ActivityController<BarcodeCaptureActivity> camera = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup();
            // The scanner finishes on its own once it has read the code.
            app.waitFor(() -> camera.get().isFinishing());
            camera.pause().stop().destroy();
            // Delivers the scanner's result code and intent back to the app, as the system would.
            shadowOf(app.mActivity).receiveResult(scan.intent, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
        } finally {
            System.clearProperty("camera.image");
            file.delete();
        }
        // The scanned box URL adds Studio, at the top of the list.
        app.waitFor(() -> uuids().indexOf(STUDIO) == 0);
        assertTrue(get("register/get_homecast_user?user_uuid=" + USER).contains(STUDIO));
    }

    @Test
    public void deletingARegisteredHomeCastUnlinksIt() {
        app = loggedIn();
        openSelector();
        // Row 0 is Salon, the registered HomeCast with a visible delete button.
        row(0).findViewById(com.torrilia.mygui.R.id.btn_delete).performClick();
        app.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Waits for Salon to leave the list, for one row to remain and for the progress bar to be
        // hidden, which marks the end of the delete request.
        app.waitFor(() -> !uuids().contains(SALON) && app.mActivity.mpSelectorHomeCast.mListAdapterView.getChildCount() == 1
                && app.mActivity.mpSelectorHomeCast.mHomeCastView.findViewById(com.torrilia.mygui.R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Garage", text(row(0), com.torrilia.mygui.R.id.title));
        // The server no longer links Salon to the user.
        assertFalse(get("register/get_homecast_user?user_uuid=" + USER).contains(SALON));
    }

    @Test
    public void pickingAGenreOpensItsPageAndReusesIt() {
        // Not logged in: the page is opened directly through the harness.
        app = AppHarness.start();
        app.openHomeCast(SALON);
        app.waitFor(() -> app.toolbarMenu().findItem(R.id.nav_type).isEnabled());
        app.toolbar(R.id.nav_type);
        // The genre list shows each genre's name in upper case.
        app.waitFor(() -> find("JAZZ") != null && find("ROCK") != null && find("CLASSICAL") != null);
        TextView jazz = find("JAZZ");
        // The default genre stands out in bold.
        assertEquals(Typeface.BOLD, ((android.text.Spanned) jazz.getText()).getSpans(0, 4, android.text.style.StyleSpan.class)[0].getStyle());
        // Picking a genre hides the list and loads its page with that genre's uuid.
        find("ROCK").performClick();
        app.waitFor(() -> !jazz.isShown() && genrePage() != null && genreUrl().contains("genre?genre_uuid=" + ROCK));
        PagerLayer page = genrePage();

        // Reopening the genre list from the drawer shows the same views again, so the jazz view
        // held above is still valid.
        app.drawer(R.id.nav_genre);
        app.waitFor(() -> jazz.isShown());
        jazz.performClick();
        app.waitFor(() -> !jazz.isShown() && genreUrl().contains("genre?genre_uuid=" + JAZZ));
        // The second genre loads into the same PagerLayer instead of a new one.
        assertSame(page, genrePage());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void theAddressChosenForAHomeCast() throws Exception {
        app = loggedIn();
        String szBox = "http://127.0.0.1:" + AppHarness.PORT + "/box/" + SALON + "/";
        // On the local network the local name comes first, then the local IP when no name is known;
        // elsewhere the external name; a manual address wins over all.
        String szDns = "http://127.0.0.1:9/dns/", szExt = "http://127.0.0.1:9/ext/";
        assertEquals(szDns, chosen(homeCast("127.0.0.1", szBox, szDns, szExt, "")));
        assertEquals(szBox, chosen(homeCast("127.0.0.1", szBox, "", szExt, "")));
        assertEquals(szExt, chosen(homeCast("203.0.113.9", szBox, szDns, szExt, "")));
        assertEquals(szBox, chosen(homeCast("203.0.113.9", "", "", szExt, szBox)));
        // No address at all: nothing is tried.
        assertEquals("", chosen(homeCast("203.0.113.9", szBox, "", "", "")));
        assertTrue(shows("Can't open this HomeCast"));
    }

    @Test
    public void theListHoldsOneEntryPerUuidAndKeepsWhatWasDiscovered() throws Exception {
        app = AppHarness.start();
        // Salon is first added as found on the network (poid 1) while logged out, then the login
        // brings the registered list.
        JSONObject found = homeCast("127.0.0.1", "", "", "", "").put("uuid", SALON).put("name", "Salon").put("poid", 1);
        app.mActivity.addHomeCast(found, false, true);
        app.logIn();
        // The registered Salon is the one found on the network: it stays one entry, poid 1.
        assertEquals(2, uuids().size());
        assertEquals(1, list().get(0).getInt("poid"));
        // Re-adding the second entry as a copy with the first flag set changes its poid to 3; with
        // the second flag set instead, it goes back to 1.
        app.mActivity.addHomeCast(new JSONObject(list().get(1).toString()).put("poid", 1), true, false);
        assertEquals(3, list().get(1).getInt("poid"));
        app.mActivity.addHomeCast(new JSONObject(list().get(1).toString()).put("poid", 1), false, true);
        assertEquals(1, list().get(1).getInt("poid"));
        // An unknown uuid added with the first flag set goes to the front of the list.
        app.mActivity.addHomeCast(new JSONObject().put("uuid", STUDIO).put("poid", 2), true, false);
        assertEquals(STUDIO, uuids().get(0));

        // Logging out drops what the user registered (poid 2 and 3) and keeps what was found.
        app.call("logOut");
        // Logging out ends asynchronously, so the test waits for the list to shrink back to the
        // two found entries.
        app.waitFor(() -> uuids().size() == 2);
        assertTrue(uuids().contains(SALON) && uuids().contains(GARAGE));
    }

    // ------------------------------------------------------------------ helpers

    static AppHarness loggedIn() {
        // A fresh harness logged in as the test user, whose list holds Salon and Garage.
        AppHarness started = AppHarness.start();
        started.logIn();
        return started;
    }

    void openSelector() {
        app.drawer(R.id.nav_homecast);
        // Two rows mean the selector has bound the logged-in user's list.
        app.waitFor(() -> app.mActivity.mpSelectorHomeCast.mListAdapterView.getChildCount() == 2);
    }

    MaterialDialog addDialog() {
        // Clicking the add button shows the add dialog; idle lets it appear before the latest
        // dialog is read.
        app.mActivity.mpSelectorHomeCast.mHomeCastView.findViewById(com.torrilia.mygui.R.id.add_homecast).performClick();
        app.idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    void add(String szUuid) {
        MaterialDialog dialog = addDialog();
        ((EditText) dialog.getCustomView().findViewById(com.torrilia.mygui.R.id.homecastuuid)).setText(szUuid);
        // setText puts in the whole uuid at once, unlike the keystroke-by-keystroke typing in the
        // add test.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    void waitForApp(String szUuid) {
        app.waitFor(() -> app.url() != null && app.url().contains("/app/" + szUuid + "/")
                && app.drawerMenu().findItem(R.id.nav_homecast).isEnabled());
    }

    String chosen(JSONObject homeCast) {
        // mszHomeCastUrl is read right after the call, before any attempt to open the page ends.
        // The wait then lets that attempt finish, so the next call starts from a settled state.
        app.mActivity.openHomeCast(homeCast);
        String szUrl = app.mActivity.mszHomeCastUrl;
        app.waitFor(() -> app.drawerMenu().findItem(R.id.nav_homecast).isEnabled());
        return szUrl;
    }

    static JSONObject homeCast(String szIp, String szIpUrl, String szDns, String szExt, String szManual) throws Exception {
        // Every case uses Salon's uuid and name with poid 2; only the IP and the four URL fields
        // vary.
        return new JSONObject().put("uuid", SALON).put("name", "Salon").put("poid", 2).put("local_ip", szIp)
                .put("url_ip_local", szIpUrl).put("url_dns_local", szDns).put("url_dns_ext", szExt).put("url_manual_ext", szManual);
    }

    PagerLayer genrePage() {
        // The genre page is looked up by name in the Pager singleton, so the same instance is
        // found each time it is reused.
        return Pager.getSingleton().getPage("genre_page");
    }

    String genreUrl() {
        // The genre page's user data is a WebHtml whose control is the WebView that holds the
        // loaded URL.
        return ((WebView) ((WebHtml) genrePage().getUserData()).getControl()).getUrl();
    }

    View row(int iPosition) {
        // getChildAt counts the views currently laid out, not adapter positions; with two or three
        // rows all of them are on screen.
        return app.mActivity.mpSelectorHomeCast.mListAdapterView.getChildAt(iPosition);
    }

    static String text(View root, int iId) {
        return ((TextView) root.findViewById(iId)).getText().toString();
    }

    static int centre(View row) {
        return pixel(((BitmapDrawable) ((ImageView) row.findViewById(com.torrilia.mygui.R.id.poster)).getDrawable()).getBitmap());
    }

    static int pixel(Bitmap logo) {
        // Reads the centre pixel; for the solid square logo, this is the box's colour.
        return logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2);
    }

    /** A tap on the row as a finger does it: down then up at its centre. */
    static void tap(RecyclerView list, int iPosition) {
        View row = list.getChildAt(iPosition);
        // The centre of the row in the list's coordinates, where a finger would land.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long iNow = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(iNow, iNow, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, at the same point, so the list sees a tap
        // rather than a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(iNow, iNow + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static List<JSONObject> list() {
        return ApplicationSingleton.getSingleton().mHomeCastList;
    }

    /**
     * Uuids in list order; optString gives "" for an entry that has no uuid.
     */
    static List<String> uuids() {
        List<String> aszUuids = new java.util.ArrayList<>();
        for (JSONObject homeCast : list()) {
            aszUuids.add(homeCast.optString("uuid"));
        }
        return aszUuids;
    }

    boolean shows(String szText) {
        return find(szText) != null;
    }

    TextView find(String szText) {
        // Searches the whole window, so text in dialogs and toasts attached to it is found as
        // well.
        return AppHarness.findText(app.mActivity.getWindow().getDecorView(), szText);
    }

    String get(String szPath) {
        try {
            // Reads the harness server directly, bypassing the app; an IOException becomes an
            // AssertionError, so a failed read fails the test.
            return new String(new URL("http://127.0.0.1:" + AppHarness.PORT + "/" + szPath).openStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
