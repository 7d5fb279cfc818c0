package com.torrilia.www.mcast;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.torrilia.mygui.ActivityBase;
import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.BarcodeCaptureActivity;
import com.torrilia.mygui.CastEvent;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.DirectoryEvent;
import com.torrilia.mygui.DoTimeoutManager;
import com.torrilia.mygui.FileUtil;
import com.torrilia.mygui.HomeCastEvent;
import com.torrilia.mygui.HomeCastSelector;
import com.torrilia.mygui.JSONEvent;
import com.torrilia.mygui.LocalsSelector;
import com.torrilia.mygui.LoginEvent;
import com.torrilia.mygui.NestedEvent;
import com.torrilia.mygui.NetworkStateReceiver;
import com.torrilia.mygui.Notific;
import com.torrilia.mygui.PreferenceUtil;
import com.torrilia.mygui.SizeEvent;
import com.torrilia.mygui.SystemUtil;
import com.torrilia.mygui.TypeFacedTextView;
import com.torrilia.mygui.UpdateManager;
import com.torrilia.mygui.UrlEvent;
import com.torrilia.mygui.pager.Pager;
import com.torrilia.mygui.pager.PagerBackButton;
import com.torrilia.mygui.pager.PagerEvent;
import com.torrilia.mygui.pager.PagerLayer;
import com.torrilia.mygui.pager.WebHtml;
import com.torrilia.www.mcast.cast.CastManager;
import com.torrilia.www.mcast.player.Player;
import com.torrilia.www.mcast.playlist.Playlist;

import io.resourcepool.ssdp.client.SsdpClient;
import io.resourcepool.ssdp.client.response.SsdpResponse;
import io.resourcepool.ssdp.model.DiscoveryListener;
import io.resourcepool.ssdp.model.DiscoveryRequest;
import io.resourcepool.ssdp.model.SsdpRequest;
import io.resourcepool.ssdp.model.SsdpService;
import io.resourcepool.ssdp.model.SsdpServiceAnnouncement;

import java.util.Map;
import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the network receiver, so networkAvailable reruns the HomeCast list
 * refresh and SSDP discovery on each change, and as the drawer's item listener for
 * onNavigationItemSelected.
 */
public class MainActivity extends ActivityBase implements NetworkStateReceiver.NetworkStateReceiverListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to report the
     * write permission outcome to the download side.
     */
    public static final int RC_PERMISSION_WRITE_EXTERNAL_STORAGE = 313;
    /**
     * Matched in onActivityResult: when data comes back, its URI string is posted as a
     * PLAYLIST_PICTURE HomeCastEvent.
     */
    public static final int RC_PLAYLIST_PICTURE = 9002;

    /**
     * Becomes true only once the HomeCast application page has loaded in openHomeCastUrl;
     * openHomeCast clears it while switching and restores the saved copy on failure, and
     * onMenuOptionChange dims the toolbar items while it is false.
     */
    boolean mbHomeCastConnected = false;
    private boolean mbSized = false;
    /**
     * Reset to false in onInitCompleted and set to true by onHtmlReady, after the first main page
     * load ends either way.
     */
    public boolean mbApplicationStarted = false;
    public boolean mbLoadError;
    /**
     * Read in onResume: when true, the navigation bar is hidden again on each resume.
     */
    public boolean mbFullScreen = false;
    /**
     * Set by the PagerEvent handler: true while the search page is the layer on top, false
     * otherwise.
     */
    public boolean mbAutoHideSearch = false;

    @BindView(R.id.RootLayout)
    DrawerLayout mvRootview;

    @BindView(R.id.nav_view)
    NavigationView mvMenuView;

    @BindView(R.id.toolbar)
    Toolbar mvToolBar;

    @BindView(R.id.appBarLayout)
    AppBarLayout mvBarLayout;

    @BindView(R.id.has_connection)
    FrameLayout mvHasConnection;

    @BindView(R.id.has_no_connection)
    FrameLayout mvHasNoConnection;

    private int miScreenDecorative;
    View mSearchView;

    /**
     * Null until onCreateOptionsMenu runs; while its action view is expanded, onMenuOptionChange
     * leaves the menus untouched.
     */
    MenuItem mSearchItem = null;

    public String mszSearch;

    public String sdrUrl;

    /**
     * Replaced with a fresh SettingsView on each call to settings; the PagerEvent handler saves
     * any SettingsView layer when it is hidden.
     */
    SettingsView mSettingsView = null;
    String mszUrlNoServer;
    public String mszAppName;

    /**
     * Normalised URL of the current HomeCast application without the auth query; the home logo
     * reloads it and logout clears it.
     */
    String mszAppUrl;

    String mszLoginName;
    /**
     * Holds a LoginEvent state; openHomeCast sets it to 0 while switching servers and puts the
     * earlier value back if the switch fails.
     */
    int miLoginState;

    /**
     * Starts at 1 and is only read through getPlayerState.
     */
    int miPlayerState = 1;

    public final static int RC_BARCODE_CAPTURE = 9001;

    /**
     * True once the main page has loaded; startUpDetect does nothing while it is set, and
     * networkAvailable retries startUpDetect only while it is false.
     */
    boolean mbConnected=false;

    private NetworkStateReceiver mNetworkStateReceiver = null;

    /**
     * Replaced on every networkAvailable run after stopping the previous client's discovery.
     */
    private SsdpClient mSsdpClient = null;

    /**
     * Created lazily by openSelectHomeCast or after the first successful main page load; list
     * changes notify its adapter when it exists.
     */
    HomeCastSelector mpSelectorHomeCast = null;

    /**
     * Response of the get-locals query for the current HomeCast, whose "genres" array feeds
     * openGenre and getAllGenre; null until that query answers and reset when another application
     * is matched.
     */
    JSONObject mpHomeCastLocals = null;
    /**
     * The matching application entry from the server's cast/getapp answer; null means no HomeCast
     * is open, which switches the home logo back to the main page and hides the HomeCast menu
     * items.
     */
    JSONObject mpCurrentHomeCast = null;

    /**
     * Address picked by openHomeCast; the two local fields below let its failure handler retry by
     * local IP when the local DNS address fails.
     */
    String mszHomeCastUrl ;
    String mszHomeCastLocalIp ;
    String mszHomeCastLocalDns ;

    /**
     * Built once from the genres on the first openGenre and reused afterwards; openHomeCastUrl
     * sets it to null when a new application matches so the next open rebuilds it from fresh
     * locals.
     */
    LocalsSelector mpGenreSelector = null;

    public JavaScriptInterface mJavaInterface;

    Player mPlayer = null;

    FrameLayout mvMainView = null;

    ActionBar mpActionBar = null;

    public String ext ;

    public String AD_ID;

    private Map<Integer, String> jsReturnValues;
    private Object jsReturnValueLock;

    @Override
    @SuppressLint({ "CutPasteId", "NewApi", "SetJavaScriptEnabled" })
    protected void onCreate(Bundle savedInstanceState) {
        // The singleton is replaced and bound to this activity before anything else, because every
        // later step, from hideNavigationBar to the preference reads in onInitCompleted, goes
        // through ApplicationSingleton.
        super.onCreate(savedInstanceState);

        ApplicationSingleton.mInstance = new MyApplication();
        ApplicationSingleton.getSingleton().initialize(this);
        ApplicationSingleton.getSingleton().setActivity(this);
        ApplicationSingleton.getSingleton().hideNavigationBar();

        // onStop unregisters this receiver and sets the field to null, and onResume registers a
        // new one when it finds null, so only one receiver is registered at a time.
        mNetworkStateReceiver = new NetworkStateReceiver();
        mNetworkStateReceiver.addListener(this);
        this.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Downloads are queued by MusicDownloadManager, which hears DownloadEvent only once started.
        startService(new Intent(this, MusicDownloadManager.class));

        // All view setup lives in onInitCompleted, which can run again because it checks the bus
        // registration before registering.
        onInitCompleted();
    }

    /**
     * Builds the UI, restores the stored user, records the stored version and starts the first
     * main page load through startUpDetect; the splash screen stays up and the screen is kept on
     * until onHtmlReady runs.
     */
    public void onInitCompleted()
    {
        // onStart also registers with the bus, and EventBus rejects a second registration of the
        // same subscriber, so both places check first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Notification colours come from theme attributes and are set before anything can post a
        // Notific message.
        Notific.mOkBackgroundColor = SystemUtil.getThemeColor(R.attr.notificOkBackgroundColor);
        Notific.mOkTextColor = SystemUtil.getThemeColor(R.attr.notificOkTextColor);
        Notific.mErrorBackgroundColor = SystemUtil.getThemeColor(R.attr.notificErrorBackgroundColor);
        Notific.mErrorTextColor = SystemUtil.getThemeColor(R.attr.notificErrorTextColor);

        mbApplicationStarted = false;
        miLoginState = LoginEvent.USER_LOGOUT;

        // The screen stays on during the splash phase; onHtmlReady clears this flag once the first
        // page has loaded or failed.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        mvMainView = (FrameLayout)findViewById(R.id.main_view);
        // ButterKnife looks up the @BindView ids under main_view, so every bound view must sit
        // inside that layout.
        ButterKnife.bind(this, mvMainView);

        setSupportActionBar(mvToolBar);

        mvHasConnection.setVisibility(View.VISIBLE);
        mvHasNoConnection.setVisibility(View.GONE);

        mpActionBar = getSupportActionBar();
        // Home and custom views are shown; the home button, drawn with the menu icon, opens the
        // drawer through onOptionsItemSelected's android.R.id.home case.
        mpActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);

        mpActionBar.setHomeAsUpIndicator(R.drawable.ic_menu);

        mpActionBar.setDisplayHomeAsUpEnabled(true);

        ApplicationSingleton.getSingleton().setMainView((ViewGroup)mvMainView.findViewById(R.id.cast_fix_layout));

        // The splash layout is attached on top of main_view and found by id just below, so
        // mvSplashScreen exists before any page load can call onHtmlReady.
        getLayoutInflater().inflate(R.layout.splash, mvMainView, true);

        mvSplashScreen = findViewById(R.id.SplashScreenView);

        mJavaInterface = new JavaScriptInterface(this);

        // Pager needs the JavaScript interface and its container before create, which is why these
        // three calls keep this order.
        Pager.getSingleton().setJavaInterface(mJavaInterface);
        Pager.getSingleton().setMainView((ViewGroup)findViewById(R.id.MainLayout));
        Pager.getSingleton().create();

        // With no HomeCast open the logo reloads the main page and makes it the root again; with
        // one open it reloads the stored application URL, which carries no auth_uuid query.
        findViewById(R.id.btn_home_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mvRootview.closeDrawers();
                if (mpCurrentHomeCast == null) {
                    Pager.getSingleton().setRootUrl(getString(R.string.szUrlMainPage));
                    // Both outcomes call onHtmlReady so the page is sized and the splash hidden
                    // even when the load fails; only success collapses the app bar.
                    Pager.getSingleton().startLoad(getString(R.string.szUrlMainPage))
                            .done(new DoneCallback<String>() {
                                @Override
                                public void onDone(String s) {
                                    mvBarLayout.setExpanded(false);
                                    onHtmlReady();
                                }
                            })
                            .fail(new FailCallback<String>() {
                                @Override
                                public void onFail(String result) {
                                    onHtmlReady();
                                }
                            })
                    ;
                } else {
                    Pager.getSingleton().startLoad(mszAppUrl);
                }
            }
        });
        findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reStart();
            }
        });

        // Preference helpers need a context, and it is set here before the stored user and version
        // are read below.
        PreferenceUtil.mpContext = ApplicationSingleton.getContext();

        ((TypeFacedTextView)findViewById(R.id.app_library)).setText(getString(R.string.szNeedLibrary).toUpperCase());
        ((TypeFacedTextView)findViewById(R.id.app_name)).setText(getString(R.string.app_title).toUpperCase());
        ((TypeFacedTextView)findViewById(R.id.app_motto)).setText(getString(R.string.app_motto));
        ((TypeFacedTextView)findViewById(R.id.app_desc)).setText("");

        // The user and HomeCast uuids default to empty; the saved user JSON is parsed only when
        // set, and a parse failure leaves mUserJsonData as it was.
        ApplicationSingleton.getSingleton().mszTagCurrentUser = PreferenceUtil.getSharedPreferenceString("user_uuid", "");
        ApplicationSingleton.getSingleton().mszTagCurrentHomeCast = PreferenceUtil.getSharedPreferenceString("homecast_uuid", "");
        ApplicationSingleton.getSingleton().mszTagCurrentUserJsonData = PreferenceUtil.getSharedPreferenceString("user_json");
        if (Define.isset(ApplicationSingleton.getSingleton().mszTagCurrentUserJsonData)) {
            try {
                ApplicationSingleton.getSingleton().mUserJsonData = new JSONObject(ApplicationSingleton.getSingleton().mszTagCurrentUserJsonData);
            } catch (JSONException e) {
                // pass
            }
        }

        // The stored version defaults to the current one, so a first run does not count as an
        // update; a stored "2.0.0", for example, differs and triggers setUpdated before "2.1.2" is
        // written back.
        String szVersion = PreferenceUtil.getSharedPreferenceString(R.string.szVersion, "2.1.2");
        if (Define.isset(szVersion)) {
            if (!szVersion.equals("2.1.2")) {
                ApplicationSingleton.getSingleton().setUpdated();
            }
        }
        PreferenceUtil.setSharedPreferenceString(R.string.szVersion, "2.1.2");

        mszAppName = getString(R.string.app_name);
        Pager.getSingleton().setApplication(mszAppName);

        // First main page load; it also shows the update dialog when a check ran and found one.
        startUpDetect();

        // The cast manager, player and playlist are created at the first global layout pass of
        // main_view, after which the listener removes itself so they are created once; below API
        // 16 only the older removal method exists.
        mvMainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                CastManager.getSingleton().create();
                Player.getSingleton().create();
                Playlist.getSingleton().create();

                if (Build.VERSION.SDK_INT < 16) {
                    mvMainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mvMainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

    }

    @Override
    public void networkAvailable() {
        // Scheduled 1000 ms later under the key network-change, so the discovery work runs after
        // connectivity has settled rather than on the broadcast itself.
        DoTimeoutManager.getInstance().timeOut("network-change", 1000, new Runnable() {
            @Override
            public void run() {

                // The list is cleared and refetched only before the selector exists.
                if (mpSelectorHomeCast == null) {

                    ApplicationSingleton.getSingleton().mHomeCastList.clear();
                    if (mpSelectorHomeCast != null) {
                        mpSelectorHomeCast.mListAdapter.notifyDataSetChanged();
                    }

                    updateHomeCastList(ApplicationSingleton.getSingleton().mszTagCurrentUser);

                }

                // The previous client's discovery is stopped before a new client is made.
                if (Define.isset(mSsdpClient)) {
                    mSsdpClient.stopDiscovery();
                }
                mSsdpClient = SsdpClient.create();
                // discoverAll asks every device type, and the filter below keeps only HomeCast
                // servers.
                DiscoveryRequest request = SsdpRequest.discoverAll();
                mSsdpClient.discoverServices(request, new DiscoveryListener() {

                    @Override
                    public void onServiceDiscovered(SsdpService service) {
                        final SsdpResponse pSsdpResponse = service.getOriginalResponse();
                        // A server whose SERVER header starts with "HomeCast Media Center" has its
                        // location URL fetched as JSON, and that answer becomes a list entry.
                        if (pSsdpResponse.getHeaders().containsKey("SERVER")) {
                            if (pSsdpResponse.getHeaders().get("SERVER").startsWith("HomeCast Media Center")) {
                                String szUrlBase = service.getLocation();
                                ApplicationSingleton.getSingleton().httpQueryJSON(szUrlBase).done(new DoneCallback<JSONObject>() {
                                    @Override
                                    public void onDone(JSONObject result) {
                                        Log.d("TAG", "onActivityResult: user accepted the (un)install");
                                        try {
                                            // Discovered servers get poid 1 and go through
                                            // addHomeCast with bUpdatePoid, so an entry already
                                            // listed under the same uuid takes poid 1;
                                            // updateHomeCastList and logout remove only entries
                                            // with poid 2 or 3, so these stay.
                                            result.put("poid", 1);
                                            addHomeCast(result, false, true);
                                        } catch (JSONException e) {
                                            // pass
                                        }
                                        if (Define.isset(mpSelectorHomeCast)) {
                                            mpSelectorHomeCast.mListAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }
                        System.out.println("Found service: " + service);
                    }

                    @Override
                    public void onFailed(Exception ex) {
                        System.out.println("Found service: " + ex);
                    }

                    @Override
                    public void onServiceAnnouncement(SsdpServiceAnnouncement announcement) {
                        System.out.println("Service announced something: " + announcement);
                    }
                });

                // A network change while offline retries the main page load, which is what hides
                // the no-connection panel again.
                if (!mbConnected) {
                    startUpDetect();
                }

            }
        });
    }

    @Override
    public void networkUnavailable() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UrlEvent event) {
    }

    View mvSplashScreen = null;

    /**
     * Runs after the first main page load ends, whether it succeeded or failed, and after home
     * logo reloads: it sizes the pager and player, shows the navigation bar, stops keeping the
     * screen on and marks the app as started.
     */
    public void onHtmlReady() {

        Pager.getSingleton().updateSize();
        Player.getSingleton().computeSize();

        ApplicationSingleton.getSingleton().showNavigationBar();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mbApplicationStarted = true;

        mvSplashScreen.animate().alpha(0).setDuration(500).start();

        // The view is removed 800 ms later, after the 500 ms fade has ended, so the fade is never
        // cut short.
        DoTimeoutManager.getInstance().timeOut(800, new Runnable() {
            @Override
            public void run() {
                mvSplashScreen.setVisibility(View.GONE);
            }
        });

        // The current write permission state is posted both when granted and when not; a
        // DownloadEvent asking for it comes back through onEvent(DownloadEvent), which starts the
        // permission request.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            EventBus.getDefault().post(new DownloadEvent(MusicDownloadManager.MSG_WRITE_PERMISSION,true));
        }
        else {
            EventBus.getDefault().post(new DownloadEvent(MusicDownloadManager.MSG_WRITE_PERMISSION,false));
        }

        onMenuOptionChange();
    }


    /**
     * Missing genres leave jData null; the drawer and toolbar offer genres only while
     * mpHomeCastLocals is set, and the selector keeps the list it was built with until
     * openHomeCastUrl sets it to null.
     */
    void openGenre()
    {
        JSONArray jData = null;
        try {
            jData = mpHomeCastLocals.getJSONArray("genres");
        } catch (JSONException e) {
            // pass
        }
        if (mpGenreSelector == null) {
            mpGenreSelector = new LocalsSelector(getString(R.string.szHeadGenre), "genres", jData);
        }
        mpGenreSelector.show();
    }

    /**
     * Returns the name of each entry in the "genres" array in order; with no array the result is
     * empty, and if an entry lacks a name the slots from it on stay null, for example three genres
     * with the second unnamed give {first, null, null}.
     */
    public String[] getAllGenre()
    {
        String[] aszGenre = new String[0];
        try {
            JSONArray jData = mpHomeCastLocals.getJSONArray("genres");
            aszGenre = new String[jData.length()];
            for (int idx = 0; idx< jData.length(); idx++) {
                aszGenre[idx] =  jData.getJSONObject(idx).getString("name");
            }
        } catch (JSONException e) {
            // pass
        }
        return aszGenre;
    }


    /**
     * The selector is kept in mpSelectorHomeCast and reused on later calls.
     */
    void openSelectHomeCast()
    {
        HomeCastSelector pSelector = mpSelectorHomeCast;
        if (pSelector==null) {
            pSelector = new HomeCastSelector();
        }
        mpSelectorHomeCast = pSelector;
        pSelector.show();
    }

    /**
     * The uuid is lower-cased before the comparison, so list entries match only when stored in
     * lower case; the first match is opened, and no match or a malformed entry shows the not-found
     * notification.
     */
    void openHomeCast(String uuid)
    {
        try {
            for (int idx = 0; idx< ApplicationSingleton.getSingleton().mHomeCastList.size(); idx++) {
                JSONObject pHomeCast = ApplicationSingleton.getSingleton().mHomeCastList.get(idx);
                if (pHomeCast.getString("uuid").equals(uuid.toLowerCase())) {
                    openHomeCast(pHomeCast);
                    return;
                }
            }
        } catch (JSONException e) {
            // pass
        }
        Notific.getSingleton().error(getString(R.string.szActionHomeCastNotFound));
    }

    /**
     * Queries the server's cast/getapp, picks the application whose app_name equals this app's
     * name, loads it into the Pager and resolves or rejects with the URL it was given;
     * openHomeCast compares that URL with the local DNS address to decide whether to retry by IP.
     */
    Promise openHomeCastUrl(final String szHomeCastUrl)
    {
        final DeferredObject deferred = new DeferredObject<String, String, String>();

        // The background progress shown here is hidden by openHomeCast on its failure paths.
        Pager.getSingleton().showBackgroundProgress(true);
        Promise promise = ApplicationSingleton.getSingleton().httpQueryJSON(SystemUtil.urlNormalise(szHomeCastUrl)+"cast/getapp");
        promise.done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject result) {
                try {

                    ((TypeFacedTextView)findViewById(R.id.app_library)).setText(result.getString("name").toUpperCase());

                    for (int idx = 0; idx < result.getJSONArray("applications").length(); idx++) {
                        final JSONObject pHomeCastApp = result.getJSONArray("applications").getJSONObject(idx);
                        if (pHomeCastApp.has("app_name")) {
                            // Hyphens are dropped and case ignored before comparing, so an app
                            // name such as "My-App" matches an app_name of "myapp".
                            String szHomeCastApp = mszAppName.replace("-", "").toLowerCase();
                            if (pHomeCastApp.getString("app_name").toLowerCase().equals(szHomeCastApp)) {
                                // The locals and genre selector of the earlier HomeCast are
                                // dropped before the new application becomes current; the menu
                                // refresh that follows shows the HomeCast items still dimmed,
                                // since mbHomeCastConnected is false.
                                mpHomeCastLocals = null;
                                mpGenreSelector = null;

                                mpCurrentHomeCast = pHomeCastApp;
                                onMenuOptionChange();

                                ((TypeFacedTextView)findViewById(R.id.app_name)).setText(pHomeCastApp.getString("title").toUpperCase());
                                ((TypeFacedTextView)findViewById(R.id.app_motto)).setText(Html.fromHtml(pHomeCastApp.getString("motto")));
                                ((TypeFacedTextView)findViewById(R.id.app_desc)).setText(Html.fromHtml(pHomeCastApp.getString("description")));
                                ((ImageView)findViewById(R.id.app_poster)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.app_header));
                                // The bundled header stays as poster unless the entry names an
                                // image other than the default site poster, which is then loaded
                                // into the poster view.
                                if (!pHomeCastApp.getString("image").isEmpty() && !pHomeCastApp.getString("image").contains("site-poster.jpg")) {
                                    ApplicationSingleton.getSingleton().loadBitmap(pHomeCastApp.getString("image")).done(new DoneCallback<Bitmap>() {
                                        @Override
                                        public void onDone(Bitmap bmp) {
                                            ((ImageView)findViewById(R.id.app_poster)).setImageBitmap(bmp);
                                        }
                                    });
                                }
                                // Kept without the auth query so the home logo reload does not
                                // resend it; the first load below adds auth_uuid.
                                mszAppUrl = SystemUtil.urlNormalise(pHomeCastApp.getString("url"));

                                String szAppUrl = SystemUtil.urlNormalise(pHomeCastApp.getString("url"))+"?auth_uuid="+ApplicationSingleton.getSingleton().mszUserAuth;
                                Pager.getSingleton().setRootUrl(szAppUrl);
                                Pager.getSingleton().startLoad(szAppUrl)
                                        .done(new DoneCallback<String>() {
                                            @Override
                                            public void onDone(String szResponseUri) {
                                                mbHomeCastConnected = true;
                                                // Signed in to this HomeCast: BadgeService counts its news since now.
                                                PreferenceUtil.setSharedPreferenceString("login_url", mszAppUrl);
                                                // Login time is stored in whole seconds since the
                                                // epoch as an int, next to the application URL.
                                                PreferenceUtil.setSharedPreferenceInt("login_time", (int) (System.currentTimeMillis() / 1000));
                                                // The badge alarm starts only when the monitor_badge
                                                // preference is on, which it is by default.
                                                if (PreferenceUtil.getSharedPreferenceBoolean("monitor_badge", true)) startBadgeAlarm();
                                                if (CookieManager.getInstance().hasCookies()) {
                                                    String szCookies = CookieManager.getInstance().getCookie(szResponseUri);
                                                    if (szCookies!=null) {
                                                        // The session id is taken from the cookie string of
                                                        // the loaded page: a header such as "a=1;
                                                        // homecast_sid=abc" splits on ";" into "a=1" and "
                                                        // homecast_sid=abc", and the trimmed key
                                                        // homecast_sid gives "abc".
                                                        String[] aszCookie = szCookies.split(";");
                                                        for (String szCook : aszCookie) {
                                                            // A cookie with no value ("name" or "name=") has an empty one.
                                                            String[] aszPair = szCook.split("=");
                                                            String szKey = aszPair[0].trim();
                                                            String szVal = aszPair.length > 1 ? aszPair[1].trim() : "";
                                                            
                                                            if (szKey.equals("homecast_sid")) {
                                                                ApplicationSingleton.getSingleton().mszUserSid = szVal;
                                                            }
                                                        }
                                                    }
                                                }
                                                try {
                                                    // Locals are fetched with the session id read just
                                                    // above; this query is asynchronous, so the deferred
                                                    // resolves before they arrive and the menu is
                                                    // refreshed again when they do.
                                                    String szUrl = SystemUtil.urlNormalise(pHomeCastApp.getString("url")) + "ajax_query?command=get-locals&sid=" + ApplicationSingleton.getSingleton().getUserSid();
                                                    ApplicationSingleton.getSingleton().httpQueryJSON(szUrl)
                                                            .done(new DoneCallback<JSONObject>() {
                                                                @Override
                                                                public void onDone(JSONObject result) {
                                                                    mpHomeCastLocals = result;
                                                                    onMenuOptionChange();
                                                                }
                                                            });
                                                } catch (JSONException e) {
                                                    // pass
                                                }
                                                onMenuOptionChange();

                                                // Resolves with the address it was asked to open,
                                                // not with the loaded page URI.
                                                deferred.resolve(szHomeCastUrl);

                                            }
                                        })
                                        .fail(new FailCallback<String>() {
                                                  @Override
                                                  public void onFail(String result) {
                                                      deferred.reject(szHomeCastUrl);
                                                  }
                                              }
                                        );
                                // Only the first matching application is opened; the returned
                                // promise is settled later by the page load.
                                onMenuOptionChange();
                                return;
                            }
                        }
                    }
                    // Reached when no application carries a matching app_name, and also when the
                    // answer lacks the expected keys.
                    deferred.reject(szHomeCastUrl);
                } catch (JSONException ex) {
                    deferred.reject(szHomeCastUrl);
                }
            }
        })
        ;
        // A failed cast/getapp query rejects with the requested address as well.
        promise.fail(new FailCallback<String>() {
            @Override
            public void onFail(String result) {
                deferred.reject(szHomeCastUrl);
            }
        });

        return deferred.promise();
    }


    /**
     * Picks an address for the entry, saves the current state, opens the address through
     * openHomeCastUrl, and on failure retries by local IP when the DNS address was used; otherwise
     * it restores the saved state and playlist.
     */
    void openHomeCast(final JSONObject pHomeCast)
    {
        try {
            // Disabled while switching so the selector item cannot start a second switch; each
            // exit path enables it again.
            mvMenuView.getMenu().findItem(R.id.nav_homecast).setEnabled(false);

            mszHomeCastUrl = "";
            mszHomeCastLocalIp = "";
            mszHomeCastLocalDns = "";
            // A local server is reached by its local DNS name when one is set, otherwise by its
            // local IP; a remote one by url_dns_ext, and a non-empty url_manual_ext replaces any
            // of these.
            if (SystemUtil.isLocalAddress(pHomeCast.getString("local_ip"))) {
                mszHomeCastLocalIp =  pHomeCast.getString("url_ip_local");
                mszHomeCastLocalDns =  pHomeCast.getString("url_dns_local");
                mszHomeCastUrl = mszHomeCastLocalIp;
                if (!mszHomeCastLocalDns.isEmpty()) {
                    mszHomeCastUrl = mszHomeCastLocalDns;
                }
            } else {
                mszHomeCastUrl = pHomeCast.getString("url_dns_ext");
            }
            if (pHomeCast.has("url_manual_ext") && !pHomeCast.getString("url_manual_ext").isEmpty()) {
                mszHomeCastUrl = pHomeCast.getString("url_manual_ext");
            }

            // The current playlist is saved before any state changes; every key read that can
            // throw comes earlier, so a malformed entry leaves the previous HomeCast untouched.
            Playlist.getSingleton().saveCurrentPlaylist();
            if (!Define.isset(mszHomeCastUrl)) {
                Notific.getSingleton().error("Can't open this HomeCast");
                mvMenuView.getMenu().findItem(R.id.nav_homecast).setEnabled(true);
                onMenuOptionChange();
                return;
            }
            // Snapshot taken for the failure paths; mpCurrentHomeCast is not part of it, because
            // openHomeCastUrl replaces it only after a matching application is found.
            final int iMemLogin = miLoginState;
            final boolean bMemHomeCastConnected = mbHomeCastConnected;
            final JSONObject pMemHomeCastLocals = mpHomeCastLocals;
            final LocalsSelector pMemGenreSelector = mpGenreSelector;

            miLoginState = 0;
            mbHomeCastConnected = false;
            mpHomeCastLocals = null;
            // memPlayList is paired with restorePlayList on the generic failure paths.
            Playlist.getSingleton().memPlayList();
            onMenuOptionChange();

            // On success the playlist of the new HomeCast is loaded for the current user, and the
            // menu is refreshed whether that load succeeds or fails.
            openHomeCastUrl(mszHomeCastUrl).
                    done(new DoneCallback<String>() {
                        @Override
                        public void onDone(String result) {
                            mvMenuView.getMenu().findItem(R.id.nav_homecast).setEnabled(true);
                            onMenuOptionChange();
                            Playlist.getSingleton().
                                    loadCurrentPlaylist(getCurrentHomeCastUuid(), ApplicationSingleton.getSingleton().getUserUuid()).
                                    done(new DoneCallback<String>() {
                                        @Override
                                        public void onDone(String result) {
                                            onMenuOptionChange();
                                        }
                                    }).
                                    fail(new FailCallback<String>() {
                                        @Override
                                        public void onFail(String result) {
                                            onMenuOptionChange();
                                        }
                                    });
                        }
                    })
                    .fail(new FailCallback<String>() {
                        @Override
                        public void onFail(String result) {
                            // The retry by local IP happens only when the failed address is the
                            // local DNS one; a failed IP, external or manual address goes straight
                            // to the restore branch.
                            if (result.equals(mszHomeCastLocalDns)) {
                                openHomeCastUrl(mszHomeCastLocalIp)
                                        .done(new DoneCallback<String>() {
                                                  @Override
                                                  public void onDone(String result) {
                                                      mvMenuView.getMenu().findItem(R.id.nav_homecast).setEnabled(true);
                                                      // Opened by its local IP: its playlist loads as by the first address.
                                                      Playlist.getSingleton().loadCurrentPlaylist(getCurrentHomeCastUuid(), ApplicationSingleton.getSingleton().getUserUuid());
                                                      onMenuOptionChange();
                                                  }
                                              }
                                        )
                                        .fail(new FailCallback<String>() {
                                            @Override
                                            public void onFail(String result) {
                                                // Both addresses failed, so the saved login state,
                                                // connection flag, locals and genre selector are put
                                                // back before the error is shown.
                                                miLoginState = iMemLogin;
                                                mbHomeCastConnected = bMemHomeCastConnected;
                                                mpHomeCastLocals = pMemHomeCastLocals;
                                                mpGenreSelector = pMemGenreSelector;
                                                try {
                                                    Pager.getSingleton().hideBackgroundProgress();
                                                    Notific.getSingleton().error(String.format(getString(R.string.szCantJoinHomeCast), pHomeCast.getString("name")));
                                                    mvMenuView.getMenu().findItem(R.id.nav_homecast).setEnabled(true);
                                                    Playlist.getSingleton().
                                                            loadCurrentPlaylist(getCurrentHomeCastUuid(), ApplicationSingleton.getSingleton().getUserUuid()).
                                                            done(new DoneCallback<String>() {
                                                                @Override
                                                                public void onDone(String result) {
                                                                    onMenuOptionChange();
                                                                }
                                                            }).
                                                            fail(new FailCallback<String>() {
                                                                @Override
                                                                public void onFail(String result) {
                                                                    onMenuOptionChange();
                                                                }
                                                            });

                                                } catch (JSONException e) {
                                                    // Without the HomeCast's name the generic message
                                                    // is shown and the saved playlist comes back.
                                                    Pager.getSingleton().hideBackgroundProgress();
                                                    Notific.getSingleton().error("Can't open this HomeCast");
                                                    mvMenuView.getMenu().findItem(R.id.nav_homecast).setEnabled(true);
                                                    Playlist.getSingleton().
                                                            restorePlayList();
                                                    onMenuOptionChange();
                                                }
                                            }
                                        });
                            } else {
                                // Restores the saved state and playlist after a failure with no
                                // fallback address to try.
                                miLoginState = iMemLogin;
                                mbHomeCastConnected = bMemHomeCastConnected;
                                mpHomeCastLocals = pMemHomeCastLocals;
                                mpGenreSelector = pMemGenreSelector;
                                Pager.getSingleton().hideBackgroundProgress();
                                Notific.getSingleton().error("Can't open this HomeCast");
                                mvMenuView.getMenu().findItem(R.id.nav_homecast).setEnabled(true);
                                Playlist.getSingleton().
                                        restorePlayList();
                                onMenuOptionChange();
                            }
                        }
                    });
        } catch (JSONException e) {
            // A malformed entry is reported without changing any state, since the failing key
            // reads happen before the snapshot.
            Pager.getSingleton().hideBackgroundProgress();
            Notific.getSingleton().error("Can't open this HomeCast");
            mvMenuView.getMenu().findItem(R.id.nav_homecast).setEnabled(true);
        }

    }

    /**
     * Returns the current application's app_uuid, or an empty string when no HomeCast is open or
     * the key is missing.
     */
    public String getCurrentHomeCastUuid( )
    {
        if (!Define.isset(mpCurrentHomeCast)) {
            return "";
        }
        String szHomeCastUuid;
        try {
            szHomeCastUuid = mpCurrentHomeCast.getString("app_uuid");
        } catch (JSONException e) {
            szHomeCastUuid = "";
        }
        return szHomeCastUuid;
    }

    /**
     * True only when both objects exist and the song's szHomeCast equals the current application's
     * app_uuid; a missing key on either side gives false.
     */
    public boolean isSongCurrentHomeCast(JSONObject pSong)
    {
        if (!Define.isset(mpCurrentHomeCast)) {
            return false;
        }
        if (!Define.isset(pSong)) {
            return false;
        }
        try {
            String szSongHomeCastUuid = pSong.getString("szHomeCast");
            if (mpCurrentHomeCast.getString("app_uuid").equals(szSongHomeCastUuid)) {
                return true;
            }
        } catch (JSONException e) {
            // pass
        }
        return false;
    }

    static int LOADING_TIMEOUT = 60;
	/**
	 * Static with one permit, so detection runs one at a time across instances; the permit is
	 * released in both callbacks of the main page load.
	 */
	static Semaphore mLockDetect = new Semaphore(1);

    /**
     * Loads the main page to learn whether the service is reachable, showing the no-connection
     * panel on failure, and runs the update check on one call in five.
     */
    void startUpDetect()
    {
		if (!mLockDetect.tryAcquire()) {
			return;
		}
		if (mbConnected) {
			return;
		}

        mvHasConnection.setVisibility(View.VISIBLE);
        mvHasNoConnection.setVisibility(View.GONE);

        UpdateManager.getSingleton().setVersion("2.1.2");

		Promise pCheckVersion = null;
        // The stored counter cycles modulo 5 and the check runs when it reads 0: starting from 0
        // the calls store 1, 2, 3, 4, 0, so the first and sixth calls check.
        if (PreferenceUtil.getSharedPreferenceInt("check_update_count", 0) == 0) {
    		pCheckVersion = UpdateManager.getSingleton().checkAvailableUpdate();
        }
        PreferenceUtil.setSharedPreferenceInt("check_update_count", (PreferenceUtil.getSharedPreferenceInt("check_update_count", 0)+1)%5);

        Pager.getSingleton().setRootUrl(getString(R.string.szUrlMainPage));
        // Captured as a final copy so the page load callback can show the update dialog only once
        // the main page is up.
        final Promise pSharePromise = pCheckVersion;
        Pager.getSingleton().startLoad(getString(R.string.szUrlMainPage))
                .done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String s) {
			            // Success marks the app connected and releases the detection permit; the
			            // update dialog shows only when a check ran and reported an update.
			            mbConnected = true;
			            mvBarLayout.setExpanded(true);
                        onHtmlReady();
			            mLockDetect.release();

			            if (Define.isset(pSharePromise)) {
			            	pSharePromise.done(new DoneCallback<Boolean>() {
			    	    		@Override
			    	    		public void onDone(Boolean bUpdateAvailable) {
			    	    			if (bUpdateAvailable) {
			    	    				UpdateManager.getSingleton().show();
			    	    			}
			    	    		}
			    	    	});
			            }

                        // The HomeCast selector exists from the first successful load on, so later
                        // list changes notify its adapter.
                        mpSelectorHomeCast = mpSelectorHomeCast==null ? new HomeCastSelector() : mpSelectorHomeCast;
                    }
                })
                .fail(new FailCallback<String>() {
                          @Override
                          public void onFail(String result) {
									// Failure still calls onHtmlReady so the splash goes away,
									// then shows the no-connection panel, whose retry button
									// restarts the activity; networkAvailable also retries while
									// mbConnected is false.
									mbConnected = false;
			        				mvBarLayout.setExpanded(true);
									onHtmlReady();
									mvHasNoConnection.setVisibility(View.VISIBLE);
									mLockDetect.release();
                          }
                      }
                );

    }

    /**
     * Drops the entries with poid 2 or 3, then adds each HomeCast the registration service lists
     * for the user; entries from discovery keep their place and a failed query leaves the list as
     * trimmed.
     */
    void updateHomeCastList(final String szUserUuid)
    {
        try {
            for (int idx = 0; idx< ApplicationSingleton.getSingleton().mHomeCastList.size(); idx++) {
                final JSONObject pHomeCast = ApplicationSingleton.getSingleton().mHomeCastList.get(idx);
                if (Define.isset(pHomeCast) && (pHomeCast.getInt("poid") == 2 || pHomeCast.getInt("poid") == 3)) {
                    // The index steps back after a removal so the entry shifted into this slot is
                    // also checked: for [A(1), B(2), C(3)] B is removed at index 1, C moves there
                    // and is removed too, leaving [A].
                    ApplicationSingleton.getSingleton().mHomeCastList.remove(idx);
                    idx--;
                }
            }
            Promise promise = ApplicationSingleton.getSingleton().httpQueryJSON(getString(R.string.szUrlRegister)+"get_homecast_user?user_uuid="+szUserUuid);
            promise.done(new DoneCallback<JSONObject>() {
                @Override
                public void onDone(JSONObject pData) {
                    try {
                        for (int idx = 0; idx < pData.getJSONArray("homecasts").length(); idx++) {
                            final JSONObject jHomeCast = pData.getJSONArray("homecasts").getJSONObject(idx);
                            addHomeCast(jHomeCast);
                        }
                        if (Define.isset(mpSelectorHomeCast)) {
                            mpSelectorHomeCast.mListAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        // Pass
                    }
                }
            })
            ;
            promise.fail(new FailCallback<String>() {
                @Override
                public void onFail(String result) {
                }
            });
        } catch (JSONException e) {

        }
    }

    /**
     * Appends a new entry without touching the poid of one already listed.
     */
    public void addHomeCast(JSONObject pHomeCast)
    {
        addHomeCast(pHomeCast, false, false);
    }

    /**
     * Entries are unique by uuid: a known uuid is not added again, and with bUpdatePoid its poid
     * is overwritten by the new one; bFirst puts a new entry at the head instead of the end. An
     * entry without a uuid is dropped with the JSONException.
     */
    public void addHomeCast(JSONObject pHomeCast, boolean bFirst, boolean bUpdatePoid)
    {
        try {
            boolean bAdded = false;
            for (int idx= 0; idx< ApplicationSingleton.getSingleton().mHomeCastList.size(); idx++) {
                JSONObject pHomeCastCurrent = ApplicationSingleton.getSingleton().mHomeCastList.get(idx);
                if (pHomeCastCurrent.getString("uuid").equals(pHomeCast.getString("uuid"))) {
                    if (bUpdatePoid) {
                        ApplicationSingleton.getSingleton().mHomeCastList.get(idx).put("poid", pHomeCast.getInt("poid"));
                    }
                    bAdded = true;
                }
            }
            if (!bAdded) {
                if (bFirst) {
                    ApplicationSingleton.getSingleton().mHomeCastList.add(0, pHomeCast);
                } else {
                    ApplicationSingleton.getSingleton().mHomeCastList.add(pHomeCast);
                }
            }
            if (Define.isset(mpSelectorHomeCast)) {
                mpSelectorHomeCast.mListAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            // pass
        }
    }

    /**
     * Fetches the user record, keeps it both parsed and as a string in the singleton and in
     * preferences, and refreshes the menu so the account item shows the user's name; failure shows
     * the network error notification.
     */
    void updateHomeCastUser()
    {
        Promise promise = ApplicationSingleton.getSingleton().httpQueryJSON(getString(R.string.szUrlRegister)+"get_user?user_uuid="+ApplicationSingleton.getSingleton().mszTagCurrentUser);
        promise .done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject result) {
                ApplicationSingleton.getSingleton().mUserJsonData = result;
                ApplicationSingleton.getSingleton().mszTagCurrentUserJsonData = result.toString();
                PreferenceUtil.setSharedPreferenceString("user_json", ApplicationSingleton.getSingleton().mszTagCurrentUserJsonData);
                onMenuOptionChange();
            }
        });
        promise .fail(new FailCallback<String>() {
            @Override
            public void onFail(String result) {
                Notific.getSingleton().error(ApplicationSingleton.getString(R.string.szErrorNetwork));
            }
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Compares the server's application name and version with this build; canCheckUpdate gates the
     * dialogs and updateChecked records that a check ran.
     */
    public void checkVersion(String szGen, String szVer)
    {
        String[] version = "2.1.2".split("\\.");
        String[] versionSite = szVer.split("\\.");
        SystemUtil.stringToVersion("2.1.2");
        SystemUtil.stringToVersion(szVer);

        if (!ApplicationSingleton.getSingleton().canCheckUpdate()) {
            return;
        }
        ApplicationSingleton.getSingleton().updateChecked();

        String szGenUrl = mszAppName.replace("-", "").toLowerCase();
        // The names are compared with hyphens removed and case ignored; a mismatch shows a
        // blocking dialog whose OK opens the settings page, and the version is not compared.
        if (!szGen.toLowerCase().equals(szGenUrl)) {
            new AlertDialog.Builder(ApplicationSingleton.getMainActivity())
                    .setTitle(mszAppName)
                    .setMessage(String.format(getString(R.string.szErrorWrongApp), mszAppName))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                            settings();
                        }
                    })
                    .show();
            return;
        }

        // Only major and minor count, and the server version needs exactly three parts: "2.1.9"
        // raises no dialog, "2.2.0" reports 2.1 against 2.2, and "2.1" still shows a dialog
        // because it has two parts.
        boolean bNewVersion = (!(versionSite.length==3 && version[0].equals(versionSite[0]) && version[1].equals(versionSite[1])));
        if (bNewVersion) {
            new AlertDialog.Builder(ApplicationSingleton.getMainActivity())
                    .setTitle(mszAppName)
                    .setMessage(String.format(getString(R.string.szErrorAppVersion), (version[0] + "." + version[1]), (versionSite[0] + "." + versionSite[1])))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Toolbar menu kept for onMenuOptionChange, which does nothing while it is null.
     */
    Menu mBarMenu;

    /**
     * mBarMenu is stored before the checks, and false is returned, so no menu is shown, while the
     * drawer or its version label is missing.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        mBarMenu = menu;
        if (mvMenuView == null) {
            return false;
        }

        if (mvMenuView.getMenu() == null) {
            return false;
        }

        getMenuInflater().inflate(R.menu.main, menu);

        mSearchItem = menu.findItem(R.id.nav_search);
        mSearchView = mSearchItem.getActionView();

        mvMenuView.setNavigationItemSelectedListener(this);

        if (!Define.isset((TextView)mvMenuView.findViewById(R.id.version))) {
            return false;
        }
        ((TextView)mvMenuView.findViewById(R.id.version)).setText(getString(R.string.app_name)+" - "+getString(R.string.pref_szVersion)+" 2.1.2");

        // Expanding the search hides the four toolbar items beside it and shows the Pager search
        // page, with the keyboard only when no search text is set; collapsing puts them back,
        // hides the page and the keyboard.
        mSearchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                menu.findItem(R.id.nav_playlist).setVisible(false);
                menu.findItem(R.id.nav_new).setVisible(false);
                menu.findItem(R.id.nav_type).setVisible(false);
                menu.findItem(R.id.nav_home).setVisible(false);
                Pager.getSingleton().showSearch();
                if (Pager.getSingleton().getSearchText().isEmpty()) {
                    mSearchView.requestFocus();
                    SystemUtil.showSoftKeyboard();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                menu.findItem(R.id.nav_home).setVisible(true);
                menu.findItem(R.id.nav_playlist).setVisible(true);
                menu.findItem(R.id.nav_new).setVisible(true);
                menu.findItem(R.id.nav_type).setVisible(true);
                mSearchView.findViewById(R.id.search_txt).clearFocus();
                Pager.getSingleton().hideSearch();
                SystemUtil.hideSoftKeyboard();
                return true;
            }
        });

        ((EditText)mSearchView.findViewById(R.id.search_txt)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text equal to the Pager's current search text starts no search, so setting the
                // field to the active query does not search again.
                if (!s.toString().equals(Pager.getSingleton().getSearchText())) {
                    final String szSearch = s.toString();
                    // Debounce: run the search once typing pauses
                    DoTimeoutManager.getInstance().timeOut("SearchDebounce", 500,  new Runnable() {
                        @Override
                        public void run() {
                            mvBarLayout.setExpanded(false);
                            Pager.getSingleton().search(szSearch)
                                    .done(new DoneCallback<String>() {
                                        @Override
                                        public void onDone(String result) {
                                        }
                                    });
                        }
                    });
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Runs once the toolbar menu exists, because onMenuOptionChange does nothing while
        // mBarMenu is null.
        onMenuOptionChange();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menus are recomputed each time the toolbar menu is prepared.
        onMenuOptionChange();
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Recomputes the drawer and toolbar items from the login state, the current HomeCast, the
     * connection flag, the playlist and the locals; it first hides or dims everything and then
     * turns items back on, so a later step overrides an earlier one.
     */
    public void onMenuOptionChange()
    {
        if (mvMenuView == null) {
            return;
        }
        if (mBarMenu == null) {
            return;
        }
        if (mvMenuView.getMenu() == null) {
            return;

        }
        // Skipped while the search is expanded, because the steps below would show the toolbar
        // items that the expand listener hid.
        if (Define.isset(mSearchItem) && mSearchItem.isActionViewExpanded()) {
            return;
        }

        // CONNECTION MENU --------------------------------------------------------------
        mvMenuView.getMenu().setGroupVisible(R.id.nav_app_connected, true);

        // HOME-CAST MENU --------------------------------------------------------------
        mvMenuView.getMenu().findItem(R.id.nav_home).setVisible(false);
        mvMenuView.getMenu().findItem(R.id.nav_myplaylist).setVisible(false);
        mvMenuView.getMenu().findItem(R.id.nav_new).setVisible(false);
        mvMenuView.getMenu().findItem(R.id.nav_genre).setVisible(false);
        mvMenuView.getMenu().findItem(R.id.nav_historic).setVisible(false);
        mvMenuView.getMenu().findItem(R.id.nav_admin).setVisible(false);
        mvMenuView.getMenu().findItem(R.id.nav_contributors).setVisible(false);
        mvMenuView.getMenu().findItem(R.id.nav_qrcode).setVisible(false);
        mvMenuView.getMenu().findItem(R.id.nav_credits).setVisible(false);

        mvMenuView.getMenu().findItem(R.id.nav_myaccount).setTitle("");
        mvMenuView.getMenu().findItem(R.id.nav_myaccount).setVisible(false);
        mvMenuView.getMenu().findItem(R.id.nav_logoff).setVisible(false);
        mvMenuView.getMenu().findItem(R.id.nav_register).setVisible(true);


        // SEARCH MENU -----------------------------------------------------------------
        mBarMenu.findItem(R.id.nav_home).setVisible(false);
        mBarMenu.findItem(R.id.nav_type).setVisible(false);
        mBarMenu.findItem(R.id.nav_search).setVisible(false);
        mBarMenu.findItem(R.id.nav_playlist).setVisible(false);
        mBarMenu.findItem(R.id.nav_new).setVisible(false);
        mBarMenu.findItem(R.id.nav_search).setVisible(false);
        if (Player.getSingleton().getView()!=null){
            Player.getSingleton().getView().findViewById(R.id.btn_playlist).setAlpha(0.25f);
            Player.getSingleton().getView().findViewById(R.id.btn_playlist).setEnabled(false);
        }



        // A logged-in user sees account and logoff instead of register, the account titled with
        // first and last name from the stored user JSON; without that JSON, or with a missing
        // field, the account item is hidden.
        if (miLoginState == LoginEvent.USER_LOGIN) {
            mvMenuView.getMenu().findItem(R.id.nav_myaccount).setVisible(true);
            mvMenuView.getMenu().findItem(R.id.nav_logoff).setVisible(true);
            mvMenuView.getMenu().findItem(R.id.nav_register).setVisible(false);
            try {
                if (Define.isset(ApplicationSingleton.getSingleton().mUserJsonData)) {
                    String szAccountName = ApplicationSingleton.getSingleton().mUserJsonData.getJSONObject("user").getString("user_prenom")+" "+
                            ApplicationSingleton.getSingleton().mUserJsonData.getJSONObject("user").getString("user_nom");
                    mvMenuView.getMenu().findItem(R.id.nav_myaccount).setTitle(szAccountName);
                } else {
                    mvMenuView.getMenu().findItem(R.id.nav_myaccount).setVisible(false);
                }
            } catch (JSONException e) {
                mvMenuView.getMenu().findItem(R.id.nav_myaccount).setVisible(false);
            }
        }

        // With a HomeCast open its items become visible; the toolbar ones are full alpha and
        // enabled only while mbHomeCastConnected is true, and dimmed to alpha 64 otherwise.
        if (mpCurrentHomeCast != null) {

            mBarMenu.findItem(R.id.nav_type).setVisible(true);
            mBarMenu.findItem(R.id.nav_new).setVisible(true);
            mBarMenu.findItem(R.id.nav_search).setVisible(true);
            mBarMenu.findItem(R.id.nav_playlist).setVisible(true);
            mBarMenu.findItem(R.id.nav_search).setVisible(true);

            mvMenuView.getMenu().findItem(R.id.nav_home).setVisible(true);
            mvMenuView.getMenu().findItem(R.id.nav_new).setVisible(true);
            mvMenuView.getMenu().findItem(R.id.nav_historic).setVisible(true);
            mvMenuView.getMenu().findItem(R.id.nav_contributors).setVisible(true);
            mvMenuView.getMenu().findItem(R.id.nav_credits).setVisible(true);
            mvMenuView.getMenu().findItem(R.id.nav_myplaylist).setVisible(true);
            mvMenuView.getMenu().findItem(R.id.nav_qrcode).setVisible(true);

            if (!mbHomeCastConnected) {
                mBarMenu.findItem(R.id.nav_type).getIcon().setAlpha(64);
                mBarMenu.findItem(R.id.nav_type).setEnabled(false);
                mBarMenu.findItem(R.id.nav_new).getIcon().setAlpha(64);
                mBarMenu.findItem(R.id.nav_new).setEnabled(false);
                mBarMenu.findItem(R.id.nav_playlist).getIcon().setAlpha(64);
                mBarMenu.findItem(R.id.nav_playlist).setEnabled(false);
                mBarMenu.findItem(R.id.nav_search).setEnabled(false);
                mBarMenu.findItem(R.id.nav_search).getIcon().setAlpha(64);
            } else {
                mBarMenu.findItem(R.id.nav_type).getIcon().setAlpha(255);
                mBarMenu.findItem(R.id.nav_type).setEnabled(true);
                mBarMenu.findItem(R.id.nav_new).getIcon().setAlpha(255);
                mBarMenu.findItem(R.id.nav_new).setEnabled(true);
                mBarMenu.findItem(R.id.nav_playlist).getIcon().setAlpha(255);
                mBarMenu.findItem(R.id.nav_playlist).setEnabled(true);
                mBarMenu.findItem(R.id.nav_search).setEnabled(true);
                mBarMenu.findItem(R.id.nav_search).getIcon().setAlpha(255);

                if (Player.getSingleton().getView()!=null){
                    Player.getSingleton().getView().findViewById(R.id.btn_playlist).setAlpha(1.0f);
                    Player.getSingleton().getView().findViewById(R.id.btn_playlist).setEnabled(true);
                }
            }
            // An unloaded playlist dims the playlist action and the player's playlist button even
            // when connected.
            if (!Playlist.getSingleton().isLoaded()) {
                mBarMenu.findItem(R.id.nav_playlist).getIcon().setAlpha(64);
                mBarMenu.findItem(R.id.nav_playlist).setEnabled(false);
                if (Player.getSingleton().getView() != null) {
                    Player.getSingleton().getView().findViewById(R.id.btn_playlist).setAlpha(0.25f);
                    Player.getSingleton().getView().findViewById(R.id.btn_playlist).setEnabled(false);
                }
            }

            // The genre action's state from the connection check is replaced here: it ends enabled
            // only when mpHomeCastLocals has been loaded.
            mBarMenu.findItem(R.id.nav_type).getIcon().setAlpha(64);
            mBarMenu.findItem(R.id.nav_type).setEnabled(false);
            if (mpHomeCastLocals!=null) {
                mvMenuView.getMenu().findItem(R.id.nav_genre).setVisible(true);
                mBarMenu.findItem(R.id.nav_type).setEnabled(true);
                mBarMenu.findItem(R.id.nav_type).getIcon().setAlpha(255);
            }

            mBarMenu.findItem(R.id.nav_home).setVisible(true);
            // Home is enabled only with more than one page in the Pager: a count of 1 leaves it
            // dimmed and disabled.
            if (Pager.getSingleton().getCount() <=1) {
                mBarMenu.findItem(R.id.nav_home).setEnabled(false);
                mBarMenu.findItem(R.id.nav_home).getIcon().setAlpha(64);
            } else {
                mBarMenu.findItem(R.id.nav_home).setEnabled(true);
                mBarMenu.findItem(R.id.nav_home).getIcon().setAlpha(255);
            }
        }

    }

    /**
     * ELAPSED_REALTIME alarms do not wake the device, and the first one is due at once.
     */
    public void startBadgeAlarm() {
        // BadgeAlarm (re)starts BadgeService every BADGE_TIMEOUT seconds; the service polls itself.
        ((android.app.AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(android.app.AlarmManager.ELAPSED_REALTIME,
                android.os.SystemClock.elapsedRealtime(), BadgeService.BADGE_TIMEOUT * 1000L, getBadgeAlarmIntent());
    }
    
    /**
     * Cancelling works because getBadgeAlarmIntent builds the same PendingIntent as
     * startBadgeAlarm; the running service is stopped as well.
     */
    public void stopBadgeAlarm() {
        ((android.app.AlarmManager) getSystemService(ALARM_SERVICE)).cancel(getBadgeAlarmIntent());
        stopService(new Intent(this, BadgeService.class));
    }

    /**
     * Request code 0 and the same BadgeAlarm intent make each call return a matching
     * PendingIntent, which is what lets cancel find the alarm.
     */
    android.app.PendingIntent getBadgeAlarmIntent() {
        return android.app.PendingIntent.getBroadcast(this, 0, new Intent(this, BadgeAlarm.class), 0);
    }
    
    
    /**
     * For message 98 it waits 1000 ms under the key restart, then brings the running MainActivity
     * to the front or starts a new one when none is running.
     */
    private class ClientMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 98) {
            	DoTimeoutManager.getInstance().timeOut("restart", 1000, new Runnable() {
                    @Override
                    public void run() {
                        if (ApplicationSingleton.getSingleton().isActivityRunning(MainActivity.class)) {
                            ApplicationSingleton.getSingleton().moveToFront();
                        } else {
                            Intent intent = new Intent(ApplicationSingleton.getContext(), MainActivity.class);
                            startActivity(intent);
                        }
                    }
            	});
            }
        }
    }

    /**
     * Home opens the drawer; the others act on the Pager or playlist, and unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                mvRootview.openDrawer(mvMenuView);
                return true;
            case R.id.nav_home:
                mvBarLayout.setExpanded(false);
                mvRootview.closeDrawers();
                Pager.getSingleton().startLoad("main");
                return true;
            case R.id.nav_playlist:
                Playlist.getSingleton().show();
                return true;
            case R.id.nav_new:
                mvRootview.closeDrawers();
                // The page loads 300 ms after closing the drawer, under the same Settings key that
                // the drawer items use.
                DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
                    @Override
                    public void run() {
                        Pager.getSingleton().load("new", true);
                    }
                });
                return true;
            case R.id.nav_type:
                openGenre();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Each handled item closes the drawer and most run their action 300 ms later under the shared
     * Settings key; handled ids return false, so the drawer does not mark them selected, and
     * unknown ids return true.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            Pager.getSingleton().startLoad("main");
        } 
        else if (id == R.id.nav_genre) {
            mvRootview.closeDrawers();
            openGenre();
            
        }
        else if (id == R.id.nav_myplaylist) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
                @Override
                public void run() {
                    Pager.getSingleton().load("playlists_view", true);
                }
            });

        }
        else if (id == R.id.nav_new) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
                @Override
                public void run() {
                    Pager.getSingleton().load("new", true);
                }
            });
        }
        else if (id == R.id.nav_admin_sessions) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
                @Override
                public void run() {
                    Pager.getSingleton().load("adm_session", true);
                }
            });
        }
        else if (id == R.id.nav_admin_users) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
                @Override
                public void run() {
                    Pager.getSingleton().load("adm_user", true);
                }
            });
        }
        else if (id == R.id.nav_admin_site) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
                @Override
                public void run() {
                    Pager.getSingleton().load("adm_site", true);
                }
            });
        }
        else if (id == R.id.nav_settings) {
            mvRootview.closeDrawers();
            settings();
        }
        else if (id == R.id.nav_historic) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
                @Override
                public void run() {
                    Pager.getSingleton().load("historic", true);
                }
            });
        }
        else if (id == R.id.nav_support) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
                @Override
                public void run() {
                    Pager.getSingleton().popupLoad(getString(R.string.szUrlSupport));
                }
            });
            
        }
        else if (id == R.id.nav_contact) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
                @Override
                public void run() {
                    Pager.getSingleton().popupLoad(getString(R.string.szUrlContact));
                }
            });
            
        }
        else if (id == R.id.nav_legal) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
                @Override
                public void run() {
                    Pager.getSingleton().popupLoad(getString(R.string.szUrlLegal));
                }
            });
        }
        else if (id == R.id.nav_privacy) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
                @Override
                public void run() {
                    Pager.getSingleton().popupLoad(getString(R.string.szUrlPrivacy));
                }
            });
        }
        else if (id == R.id.nav_credits) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            Pager.getSingleton().load("credits", true);
        }
        else if (id == R.id.nav_contributors) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            Pager.getSingleton().load("contributors", true);
        }
        else if (id == R.id.nav_www) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
                @Override
                public void run() {
                    Pager.getSingleton().popupLoad(getString(R.string.szUrlVerVert));
                }
            });
        }
        else if (id == R.id.nav_update) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
                @Override
                public void run() {
                    UpdateManager.getSingleton().doUpdate();
                }
            });
        }
        else if (id == R.id.nav_register) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            // Register loads the login URL into the Pager without changing its root URL.
            Pager.getSingleton().startLoad(getString(R.string.szUrlLogin));
        }
        else if (id == R.id.nav_myaccount) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
                @Override
                public void run() {
                    Pager.getSingleton().load("user", true);
                }
            });
        }
        else if (id == R.id.nav_qrcode) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            Pager.getSingleton().load("qrcode");
        }
        else if (id == R.id.nav_logoff) {
            mvBarLayout.setExpanded(false);
            mvRootview.closeDrawers();
            // The logout event is handled directly rather than through the bus, so the user and
            // HomeCast state is cleared before the logout page loads as the new root.
            onEvent(new LoginEvent(LoginEvent.USER_LOGOUT, "","" ));
            Pager.getSingleton().setRootUrl(getString(R.string.szUrlLogout));
            Pager.getSingleton().startLoad(getString(R.string.szUrlLogout));
        }
        else if (id == R.id.nav_homecast) {
            mvRootview.closeDrawers();
            openSelectHomeCast();
        }
        else {
            return true;
        }
        return false;
    }

    public int getPlayerState()
    {
        return miPlayerState;
    }

    //-----------------------------------------------------------
    // DOWNLOAD
    //-----------------------------------------------------------

    public boolean downloadTranscodeMode()
    {
        // A new Volley queue is created for each call; the transcode_allow request goes out with
        // the session id, its answer and errors are ignored, and the method always returns true.
        RequestQueue pQueue = Volley.newRequestQueue(ApplicationSingleton.getMainActivity());
        String szMusicUrl = Pager.getSingleton().getRootUrl()+ ApplicationSingleton.getResources().getString(R.string.szUrlQuery)+"?command=transcode_allow&sid="+ApplicationSingleton.getSingleton().getUserSid();

	    StringRequest request = new StringRequest(Request.Method.GET,
                szMusicUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        pQueue.add(request);
	    return true;
    }

    /**
     * Builds the load-album-playlist query for a single, album or playlist id and posts the answer
     * as MSG_START_DOWNLOAD with the Pager root URL; true means the request was queued, and an
     * unknown type alerts and returns false. For example TYPE_ALBUM with id 42 adds
     * "sztype=album&id=42" and then the session id.
     */
    public boolean doDownload(int id, int iType)
    {
        // Download requests go through the app's one queue.
        RequestQueue pQueue = ApplicationSingleton.getSingleton().getRequestQueue();
        String szMusicUrl = "";
        switch(iType) {
            case MusicDownloadManager.TYPE_SINGLE:
                szMusicUrl = Pager.getSingleton().getRootUrl()+ ApplicationSingleton.getResources().getString(R.string.szUrlQuery)+"?command=load-album-playlist&sztype=single&id="+id;
                break;
            case MusicDownloadManager.TYPE_ALBUM:
                szMusicUrl = Pager.getSingleton().getRootUrl()+ ApplicationSingleton.getResources().getString(R.string.szUrlQuery)+"?command=load-album-playlist&sztype=album&id="+id;
                break;
            case MusicDownloadManager.TYPE_PLAYLIST:
                szMusicUrl = Pager.getSingleton().getRootUrl()+ ApplicationSingleton.getResources().getString(R.string.szUrlQuery)+"?command=load-album-playlist&sztype=playlist&id="+id;
                break;
            default:
                ApplicationSingleton.alert(ApplicationSingleton.getResources().getString(R.string.szErrorHeader),
                        ApplicationSingleton.getResources().getString(R.string.szErrorMusicInfoMessage));
                return false;
        }

        szMusicUrl += "&sid="+ApplicationSingleton.getSingleton().getUserSid();
        StringRequest request = new StringRequest(Request.Method.GET,
                szMusicUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        EventBus.getDefault().post(new DownloadEvent(MusicDownloadManager.MSG_START_DOWNLOAD, response, Pager.getSingleton().getRootUrl()));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ApplicationSingleton.alert(ApplicationSingleton.getResources().getString(R.string.szErrorHeader),
                                ApplicationSingleton.getResources().getString(R.string.szErrorMusicInfoMessage));
                    }
                });
        pQueue.add(request);
        return true;
    }

	/**
	 * The scan result comes back through onActivityResult under RC_BARCODE_CAPTURE.
	 */
	public void startScanQRCode()
    {
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            startActivityForResult(intent, RC_BARCODE_CAPTURE);
    }

    //-----------------------------------------------------------
    // BUS CALLBACK
    //-----------------------------------------------------------

    @Subscribe
    public void onEvent(HomeCastEvent event){
        // This subscriber has no thread mode, so it runs on the posting thread; LOAD_HOMECAST
        // calls hide on mpSelectorHomeCast, so that event expects the selector to exist, and the
        // HomeCast opens 500 ms later.
        if (event.miEvent == HomeCastEvent.ADD_HOMECAST_JSON) {
            addHomeCast(event.mHomeCast, true, false);
        }
        if (event.miEvent == HomeCastEvent.LOAD_HOMECAST) {
            mpSelectorHomeCast.hide();
            DoTimeoutManager.getInstance().timeOut(500, new Runnable() {
                @Override
                public void run() {
                    openHomeCast(event.mHomeCast);
                }
            });
        }
        if (event.miEvent == HomeCastEvent.SCAN_QR_CODE) {
            startScanQRCode();
        }
    }

    /**
     * Records the new login state; a login stores the auth token and refetches the HomeCast list
     * and user record only when the user changed or no user JSON is held, while a logout clears
     * the user, the current HomeCast and the header texts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginEvent event) {
        miLoginState = event.miState ;

        if (event.miState==LoginEvent.USER_LOGIN) {
            ApplicationSingleton.getSingleton().mszUserAuth = event.mszAuth;
            // For example the same uuid arriving with user JSON already held updates only the auth
            // token.
            boolean bUpdate = !TextUtils.equals(ApplicationSingleton.getSingleton().mszTagCurrentUser, event.mszUserUuid);
            bUpdate |= !Define.isset(ApplicationSingleton.getSingleton().mUserJsonData);
            if (bUpdate) {
                ApplicationSingleton.getSingleton().mszTagCurrentUser = event.mszUserUuid;
                PreferenceUtil.setSharedPreferenceString("user_uuid", ApplicationSingleton.getSingleton().mszTagCurrentUser);
                updateHomeCastList(ApplicationSingleton.getSingleton().mszTagCurrentUser);
                updateHomeCastUser();
            }
        }
        if (event.miState==LoginEvent.USER_LOGOUT) {
            ApplicationSingleton.getSingleton().mszTagCurrentUser = "";
            ApplicationSingleton.getSingleton().mUserJsonData = null;
            ApplicationSingleton.getSingleton().mszTagCurrentUserJsonData = "";
            mszAppUrl = "";
            mpCurrentHomeCast = null;
            PreferenceUtil.setSharedPreferenceString("user_uuid", "");
            PreferenceUtil.setSharedPreferenceString("user_json", "");
            ((TypeFacedTextView) findViewById(R.id.app_library)).setText(getString(R.string.szNeedLibrary).toUpperCase());
            ((TypeFacedTextView) findViewById(R.id.app_name)).setText(getString(R.string.app_title).toUpperCase());
            ((TypeFacedTextView) findViewById(R.id.app_motto)).setText(getString(R.string.app_motto));
            ((TypeFacedTextView) findViewById(R.id.app_desc)).setText("");
            try {
                for (int i = 0; i< ApplicationSingleton.getSingleton().mHomeCastList.size(); i++) {
                    JSONObject pHomeCast = ApplicationSingleton.getSingleton().mHomeCastList.get(i);
                    // Entries with poid 2 or 3 are dropped on logout, stepping the index back
                    // after each removal as updateHomeCastList does; discovered entries stay.
                    if (Define.isset(pHomeCast) && (pHomeCast.getInt("poid") == 2 || pHomeCast.getInt("poid") == 3)) {
                        ApplicationSingleton.getSingleton().mHomeCastList.remove(i);
                        i--;
                    }
                }
                if (Define.isset(mpSelectorHomeCast)) {
                    mpSelectorHomeCast.mListAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                // pass
            }
        }
        onMenuOptionChange();

    }

    /**
     * Keeps the search item in step with the Pager: the search stays expanded while the search
     * page is on top and collapses otherwise, and nested scrolling is allowed only with a single
     * page; nothing happens until the search page exists.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PagerEvent event) {
       
        if (!Define.isset(Pager.getSingleton().getSearchPage())) {
            return;
        }

        if (event.miEvent == PagerLayer.LAYER_LOADING) {
            mvBarLayout.setExpanded(false);
        }

        if (event.miEvent == PagerLayer.LAYER_OPEN) {
            if (!Define.isset(mSearchItem)) {
                return;
            }
            // Pages whose type has the LAYER_TOPMAIN bit set are skipped for search handling.
            if ((Pager.getSingleton().getPage(event.mPageUuid).getType() & PagerLayer.LAYER_TOPMAIN) == PagerLayer.LAYER_TOPMAIN) {
                return;
            }
            // Opening any other page collapses the search; opening the search page expands it and
            // collapses the app bar.
            if (!event.mPageUuid.equals(Pager.getSingleton().getSearchPage().getUuid())) {
                mbAutoHideSearch = false;
                if (Define.isset(mSearchItem) && mSearchItem.isActionViewExpanded())  {
                    mSearchItem.collapseActionView();
                }
                Pager.getSingleton().setNestedEnable(true);
            } else {
                mbAutoHideSearch = true;
                if (Define.isset(mSearchItem) && !mSearchItem.isActionViewExpanded()) {
                    mSearchItem.expandActionView();
                    mvBarLayout.setExpanded(false);
                }
            }

            // More than one page turns nested scrolling off, overriding the value set just above.
            if (Pager.getSingleton().getCount() > 1)  {
                Pager.getSingleton().setNestedEnable(false);
            }
            onMenuOptionChange();
        }
        
        
        else if (event.miEvent == PagerLayer.LAYER_HIDE) {
            if (!Define.isset(mSearchItem)) {
                return;
            }
            // On a hide the search state follows the layer now on top rather than the one hidden.
            if (Define.isset(Pager.getSingleton().getCurrentWindowLayer())
                    && Pager.getSingleton().getCurrentWindowLayer().getUuid().equals(Pager.getSingleton().getSearchPage().getUuid())) {
                mbAutoHideSearch = true;
                if (!mSearchItem.isActionViewExpanded()) {
                    mSearchItem.expandActionView();
                    mvBarLayout.setExpanded(false);
                }
                Pager.getSingleton().setNestedEnable(false);
            } else {
                mbAutoHideSearch = false;
                if (mSearchItem.isActionViewExpanded()) {
                    mSearchItem.collapseActionView();
                }
                Pager.getSingleton().setNestedEnable(true);
            }

            // A hidden SettingsView layer saves its settings, so changes made on the settings page
            // are stored when it closes.
            if (Pager.getSingleton().getPage(event.mPageUuid).mLayerView instanceof SettingsView) {
                ((SettingsView) Pager.getSingleton().getPage(event.mPageUuid).mLayerView).saveSetting();
            }
            
            if (Pager.getSingleton().getCurrentLayer().getUuid().equals(Pager.getSingleton().getSearchPage().getUuid())) {
                mSearchItem.expandActionView();
                mvBarLayout.setExpanded(false);
            }

            if (Pager.getSingleton().getCount() <= 1)  {
                Pager.getSingleton().setNestedEnable(true);
            } else {
                Pager.getSingleton().setNestedEnable(false);
            }
            onMenuOptionChange();
        }
    }

	/**
	 * For a genres event the uuid is read first, so a missing uuid throws before anything changes;
	 * an existing genre_page layer is shown and reloaded with its loading state ended either way,
	 * otherwise a new layer is created under that id.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(JSONEvent event)
    {
        if (event.mszType.equals("genres")) {

            final PagerLayer pPage;
            try {
                event.mData.getString("uuid");

                pPage =  Pager.getSingleton().getPage("genre_page");
                if (pPage != null) {
                    final WebHtml pHtml = (WebHtml)pPage.getUserData();

                    pPage.show(true);
                    pHtml.setLoading();

                    pPage.load("genre?genre_uuid="+event.mData.getString("uuid"))
                            .done(new DoneCallback<String>() {
                                @Override
                                public void onDone(String szSearch) {
                                    pHtml.endLoading();
                                }
                            })
                            .fail(new FailCallback<String>() {
                                @Override
                                public void onFail(String reason) {
                                    pHtml.endLoading();
                                }
                            })
                    ;
                } else {
                    Pager.getSingleton().load("genre?genre_uuid="+event.mData.getString("uuid"), true, true, "genre_page")
                            .done(new DoneCallback<String>() {
                                      @Override
                                      public void onDone(String result) {
                                      }
                                  }
                            );

                }

            } catch (JSONException e) {
                // pass
            }


        }
    }
    /**
     * The back button sits half its height inside the player panel, floored at 0: a 120 px panel
     * and an 80 px button give an offset of 80. An expanded player zeroes both offsets and
     * detaches the notifications from MainCoordinate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SizeEvent event) {
        int iBarHeight = PagerBackButton.getSingleton().getHeight()/2;
        int iPanelHeight = Player.getSingleton().getPanelHeight();
        PagerBackButton.getSingleton().setOffset(Math.max(iPanelHeight-iBarHeight, 0));
        Notific.getSingleton().setOffset(iPanelHeight);
        if (Player.getSingleton().isExpanded()) {
            Notific.getSingleton().setOffset(0);
            PagerBackButton.getSingleton().setOffset(0);
            Notific.getSingleton().setParent(null);
        } else {
            Notific.getSingleton().setParent(findViewById(R.id.MainCoordinate));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CastEvent event) {
        // A cast enable message is passed on to the page as an application-cast-can-cast trigger.
        if (event.miMessage == CastEvent.CAST_ENABLE) {
            ApplicationSingleton.getSingleton().javaTrigger("application-cast-can-cast");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MediaEvent event) {

        // Media event 31 resumes the cast manager.
        if (event.miEvent == 31) {
            CastManager.getSingleton().resume();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NestedEvent event)
    {
        Log.v("nested", String.format("%d", event.miScrollY));
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayerEvent event)
    {
        // A poster carried by a player event replaces the image in the drawer header.
        if (Define.isset(event.mPoster)) {
            ((ImageView) mvMenuView.findViewById(R.id.poster)).setImageBitmap(event.mPoster);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadEvent event)
    {
        // Requests from the download side for write permission start the request flow, whose
        // outcome comes back as a DownloadEvent.
        if (event.miEvent == MusicDownloadManager.MSG_ASK_WRITE_PERMISSION) {
            requestWriteExternalStoragePermission();
        }
    }

    /**
     * The bus registration is checked first because onInitCompleted may already have registered;
     * sizes are recomputed and the page gets an application-wakeup trigger.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Pager.getSingleton().updateSize();
        Player.getSingleton().computeSize();
        ApplicationSingleton.getSingleton().javaTrigger("application-wakeup");
    }

    /**
     * Releases the Pager, playlist, player and cast manager and drops the network receiver and the
     * bus registration; onStart and onResume set these up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        Pager.getSingleton().release();
        Playlist.getSingleton().release();
        Player.getSingleton().release();
        CastManager.getSingleton().release();
        if (Define.isset(mNetworkStateReceiver)) {
            this.unregisterReceiver(mNetworkStateReceiver);
            mNetworkStateReceiver = null;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Resumes the singletons and registers a new network receiver when onStop removed the previous
     * one.
     */
    @Override
    protected void onResume() {

    	if (mbFullScreen) {
            ApplicationSingleton.getSingleton().hideNavigationBar();
        }

        CastManager.getSingleton().resume();
        Pager.getSingleton().resume();
        Player.getSingleton().resume();
        Playlist.getSingleton().resume();

        if (!Define.isset(mNetworkStateReceiver)) {
	        mNetworkStateReceiver = new NetworkStateReceiver();
	        mNetworkStateReceiver.addListener(this);
	        this.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Back is offered in turn to the drawer, the cast manager, the player and the Pager, and the
     * first one that handles it stops the chain.
     */
    public boolean doBack()
    {

        if (mvRootview.isDrawerOpen(GravityCompat.START)) {
            mvRootview.closeDrawers();
            return true;
        }
        
        if (CastManager.getSingleton().back()) {
            return true;
        }

	    if (Player.getSingleton().back()) {
            return true;
        }
        if (Pager.getSingleton().back()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back is handled on key release only; when nothing consumes it, the event goes to the
            // superclass.
            if ((event.getAction() == KeyEvent.ACTION_UP) && doBack()) {                
                return true;
            } 
        }

        super.dispatchKeyEvent(event);
        return false;
    }

    /**
     * Posted to a handler so the restart runs after the current event; the same intent is
     * restarted with CLEAR_TOP and NEW_TASK, and both transitions are set to none so the swap is
     * not animated.
     */
    public void reStart()
    {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                Intent intent = ApplicationSingleton.getMainActivity().getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);

                ApplicationSingleton.getMainActivity().overridePendingTransition(0, 0);
                ApplicationSingleton.getMainActivity().finish();

                ApplicationSingleton.getMainActivity().overridePendingTransition(0, 0);
                startActivity(intent);
            }
        });
    }

	/**
	 * After the drawer closes, a fresh SettingsView is built 300 ms later, its app bar pushed
	 * below the status bar, and added to the Pager as a page of type 162 that is shown at once.
	 */
	public void settings()
    {

        mvRootview.closeDrawers();
        final MainActivity pSelf = this;

        DoTimeoutManager.getInstance().timeOut("Settings", 300, new Runnable() {
            @Override
            public void run() {

                mSettingsView = new SettingsView(pSelf);

                View menu = mSettingsView.findViewById(R.id.appBarLayout);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) menu.getLayoutParams();
                mlp.setMargins(0, SystemUtil.getStatusBarHeight(), 0, 0);
                menu.setLayoutParams(mlp);

                Pager.getSingleton().addPage(mSettingsView, 162).show(true);
            }
        });

    }


    /**
     * Returns the DATA column of the first row for the URI, or null when the query finds no rows;
     * the cursor is closed either way.
     */
    public String getPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Audio.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        String res = null;
        if(cursor.moveToFirst()){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A scanned barcode is posted as ADD_HOMECAST_QRCODE with its raw value, only when the
        // result code is 0 and data came back.
        if (requestCode == RC_BARCODE_CAPTURE && resultCode == 0 && data!=null) {
            Barcode barcode =(Barcode) data.getParcelableExtra("Barcode");

            EventBus.getDefault().post(new HomeCastEvent(HomeCastEvent.ADD_HOMECAST_QRCODE, barcode.rawValue));
        }

        if (requestCode == RC_PLAYLIST_PICTURE && data!=null) {
            String fullPath = data.getData().toString();
            onResume();
            EventBus.getDefault().post(new HomeCastEvent(HomeCastEvent.PLAYLIST_PICTURE, fullPath));
        }

        // Request code 4 returns a directory tree: its URI is stored, the read and write grants
        // present in the returned flags are made persistent, and the resolved path is posted as a
        // DirectoryEvent when one can be found.
        if (requestCode == 4 && resultCode == RESULT_OK) {
            // The URI of the selected directory tree is returned in the intent data.
            Uri dir = data.getData();
            PreferenceUtil.mpContext = ApplicationSingleton.getMainActivity();
            PreferenceUtil.setSharedPreferenceUri(R.string.key_internal_uri_extsdcard_input, dir);

            final int takeFlags = data.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ApplicationSingleton.getMainActivity().getContentResolver().takePersistableUriPermission(dir, takeFlags);

            String path = FileUtil.getFullPathFromTreeUri(PreferenceUtil.getSharedPreferenceUri(R.string.key_internal_uri_extsdcard_input));
            if (path != null) {
                EventBus.getDefault().post(new DirectoryEvent(path));
            }
        }
    }

    /**
     * When the system suggests a rationale, an explanation dialog comes first and its OK button
     * sends the request; otherwise the request goes out directly.
     */
    private void requestWriteExternalStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.perm_write_head)
                    .setMessage(R.string.perm_write_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    RC_PERMISSION_WRITE_EXTERNAL_STORAGE);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    RC_PERMISSION_WRITE_EXTERNAL_STORAGE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == RC_PERMISSION_WRITE_EXTERNAL_STORAGE) {
            // An empty result array, as for an interrupted request, is reported as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EventBus.getDefault().post(new DownloadEvent(MusicDownloadManager.MSG_WRITE_PERMISSION,true));
            }
            else {
                EventBus.getDefault().post(new DownloadEvent(MusicDownloadManager.MSG_WRITE_PERMISSION,false));
            }
        }
    }


}
