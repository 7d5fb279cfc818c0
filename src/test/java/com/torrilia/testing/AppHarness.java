package com.torrilia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;
import com.torrilia.mygui.pager.Pager;
import com.torrilia.mygui.pager.PagerLayer;
import com.torrilia.mygui.pager.WebHtml;
import com.torrilia.stubs.HomeCastServer;
import com.torrilia.www.mcast.MainActivity;
import com.torrilia.www.mcast.R;
import com.torrilia.www.mcast.cast.CastService;
import com.torrilia.www.mcast.player.MediaPlayerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as a user meets it: a fresh stand-in HomeCast server on 127.0.0.1 (port from
 * -Dhomecast.port, default 18080), then MainActivity under Robolectric, its WebViews played by
 * {@link Browser}. Simulated time moves on while a test waits, so the app's timeouts (drawer
 * 300 ms, search 500 ms, splash 800 ms) run as they would on a device.
 * <pre>
 *   AppHarness app = AppHarness.start();        // main page loaded, splash gone
 *   app.drawer(R.id.nav_settings);               // or app.toolbar(R.id.nav_new)
 *   app.waitFor(() -> ...);                      // idles the main looper until true (10 s)
 *   app.call("notificOk", "hello");              // a bridge call from the current page
 *   app.stop();
 * </pre>
 * The app keeps its singletons in statics and EventBus: start() clears them first, so each
 * test meets a fresh app in the same JVM.
 */
public class AppHarness {
    public static final int PORT = Integer.getInteger("homecast.port", 18080);
    /** Classes whose static objects (singletons, bound services, views) start() clears. */
    static final String[] SINGLETONS = {
        "com.torrilia.mygui.ApplicationSingleton", "com.torrilia.mygui.pager.Pager",
        "com.torrilia.mygui.pager.PagerBackButton", "com.torrilia.mygui.UpdateManager",
        "com.torrilia.mygui.Notific", "com.torrilia.mygui.DoTimeoutManager",
        "com.torrilia.mygui.ui.controls.WaitFloating", "com.torrilia.www.mcast.cast.CastManager",
        "com.torrilia.www.mcast.player.Player", "com.torrilia.www.mcast.playlist.Playlist",
        "com.torrilia.www.mcast.MusicDownloadManager", "com.torrilia.www.mcast.cast.CastService",
        "com.torrilia.www.mcast.player.MediaPlayerService"};
    /** Services the app binds: the harness creates them and hands their binder, as Android does. */
    static final Class<?>[] BOUND = {CastService.class, MediaPlayerService.class};

    /** The services the app has started or bound, by class, created as Android would. */
    public final Map<Class<?>, Service> mServices = new HashMap<>();
    int miStartId = 0;

    /** The data file's user (its auth is what the site's login page hands to logIn) and HomeCasts. */
    public static final String USER = "7d3c1f2e-5a4b-4c6d-9e8f-0a1b2c3d4e5f", AUTH = "a9e1c2d3-0b4f-4e6a-8d7c-5f1e2a3b4c6d";
    public static final String SALON = "3f2a9c4e-1b7d-4e8a-9c61-5d0e2f4a7b10";

    public final HomeCastServer mServer;
    public ActivityController<MainActivity> mController;
    public MainActivity mActivity;

    AppHarness(HomeCastServer server) {
        mServer = server;
    }

    /** Fresh server and app; returns once the main page has loaded and the splash is gone. */
    public static AppHarness start() {
        return start(null);
    }

    /** As start(), the server first made ready by prepare (e.g. a new version on the update site). */
    public static AppHarness start(Consumer<HomeCastServer> prepare) {
        AppHarness app = launch(true, prepare);
        app.waitFor(() -> app.mActivity.mbApplicationStarted);
        app.advance(1000);
        return app;
    }

    /** Fresh server and app, returned right after MainActivity's create/start/resume. */
    public static AppHarness launch() {
        return launch(true);
    }

    /** As launch(), with no server running when bOnline is false (the site cannot be reached). */
    public static AppHarness launch(boolean bOnline) {
        return launch(bOnline, null);
    }

    static AppHarness launch(boolean bOnline, Consumer<HomeCastServer> prepare) {
        reset();
        HomeCastServer pServer = HomeCastServer.start(PORT);
        if (!bOnline) {
            pServer.stop();
        } else if (prepare != null) {
            prepare.accept(pServer);
        }
        AppHarness app = new AppHarness(pServer);
        app.mController = Robolectric.buildActivity(MainActivity.class).create();
        app.mActivity = app.mController.get();
        Application application = RuntimeEnvironment.getApplication();
        for (Class<?> c : BOUND) {
            Intent intent = new Intent().setClass(application, c);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(application, c), app.service(intent).onBind(intent));
        }
        app.mController.start().postCreate(null).resume().visible();
        app.services();
        return app;
    }

    /** Clears the app's static singletons and EventBus, as a new process would have them. */
    public static void reset() {
        for (String szClass : SINGLETONS) {
            try {
                Class<?> c = Class.forName(szClass);
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        if (f.getType() == Semaphore.class) {
                            f.set(null, new Semaphore(1));
                        } else if (!f.getType().isPrimitive() && f.getType() != String.class) {
                            f.set(null, null);
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                // not in the build
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        setStatic(MainActivity.class, "mLockDetect", new Semaphore(1));
        setStatic(EventBus.class, "defaultInstance", null);
        try {
            // Material keeps the notice on screen in a static: a new app shows its own at once.
            setStatic(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setStatic(Class<?> c, String szField, Object value) {
        try {
            Field f = c.getDeclaredField(szField);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running service of that intent's class, created on first use. */
    @SuppressWarnings("unchecked")
    public Service service(Intent intent) {
        try {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (!mServices.containsKey(c)) {
                mServices.put(c, Robolectric.buildService(c, intent).create().get());
            }
            return mServices.get(c);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Plays Android's part for services started since: creates each, then runs its start command. */
    public void services() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(mActivity.getPackageName())) {
                service(intent).onStartCommand(intent, 0, ++miStartId);
            }
        }
    }

    /** Runs what is due on the main looper now, and the services started meanwhile. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        services();
    }

    /**
     * Moves simulated time on by iMs, running what falls due, then draws the window as a device
     * does each frame (views that settle while drawn, such as the drawer, move on).
     */
    public void advance(long iMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(iMs));
        services();
        View decor = mActivity == null || mActivity.isDestroyed() ? null : mActivity.getWindow().peekDecorView();
        if (decor != null && decor.getWidth() > 0) {
            decor.draw(new android.graphics.Picture().beginRecording(decor.getWidth(), decor.getHeight()));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Idles the main looper, letting 10 ms of simulated and real time pass per round (the stand-in
     * server and Volley answer on their own threads), until the condition holds; throws after 10 s.
     */
    public void waitFor(BooleanSupplier condition) {
        long iEnd = System.currentTimeMillis() + 10000;
        while (true) {
            advance(10);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > iEnd) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The user logs in on the site (its page calls logIn); waits for the profile and HomeCast list. */
    public void logIn() {
        call("logIn", USER, AUTH);
        waitFor(() -> com.torrilia.mygui.ApplicationSingleton.getSingleton().mUserJsonData != null
                && com.torrilia.mygui.ApplicationSingleton.getSingleton().mHomeCastList.size() == 2);
    }

    /** Logs in, then opens the HomeCast as its page does (openHomeCast); waits for its app page. */
    public void openHomeCast(String szUuid) {
        logIn();
        call("openHomeCast", szUuid);
        waitFor(() -> url().contains("/app/" + szUuid + "/") && drawerMenu().findItem(R.id.nav_homecast).isEnabled());
        advance(500);
    }

    /** The web page shown on top of the pager, or null when the top page is native. */
    public WebHtml page() {
        PagerLayer pLayer = Pager.getSingleton().getCurrentLayer();
        return pLayer != null && pLayer.getUserData() instanceof WebHtml ? (WebHtml) pLayer.getUserData() : null;
    }

    /** The browser of the current web page. */
    public Browser browser() {
        return Browser.of((WebView) page().getControl());
    }

    /** The URL the current web page loaded last. */
    public String url() {
        WebHtml pHtml = page();
        return pHtml == null ? null : ((WebView) pHtml.getControl()).getUrl();
    }

    /** A bridge call from the current page, on a JavaBridge thread; the main looper runs meanwhile. */
    public Object call(String szMethod, Object... args) {
        FutureTask<Object> task = browser().callAsync("AndroidObject", szMethod, args);
        waitFor(task::isDone);
        try {
            return task.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() instanceof java.lang.reflect.InvocationTargetException ? e.getCause().getCause() : e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The drawer's menu. */
    public Menu drawerMenu() {
        return ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu();
    }

    /** Picks a drawer item as a tap does, then idles. */
    public void drawer(int iId) {
        drawerMenu().performIdentifierAction(iId, 0);
        idle();
    }

    /** Picks a toolbar action as a tap does, then idles. */
    public void toolbar(int iId) {
        mActivity.onOptionsItemSelected(toolbarMenu().findItem(iId));
        idle();
    }

    /** The toolbar's menu, once the app has built it. */
    public Menu toolbarMenu() {
        try {
            Field f = MainActivity.class.getDeclaredField("mBarMenu");
            f.setAccessible(true);
            return (Menu) f.get(mActivity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases the back key. */
    public void back() {
        mActivity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The first shown TextView under root whose text is szText, or null. */
    public static android.widget.TextView findText(View root, String szText) {
        if (root instanceof android.widget.TextView && root.isShown() && szText.equals(((android.widget.TextView) root).getText().toString())) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.TextView found = findText(((android.view.ViewGroup) root).getChildAt(i), szText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the window as it stands (needs @GraphicsMode(NATIVE) for real pixels). */
    public Bitmap screenshot() {
        View root = mActivity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        return bmp;
    }

    public void writePng(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Pauses, stops and destroys the activity, destroys the services, then stops the server. */
    public void stop() {
        if (!mActivity.isDestroyed()) {
            mController.pause().stop().destroy();
        }
        for (Service s : mServices.values()) {
            s.onDestroy();
        }
        mServer.stop();
    }
}
