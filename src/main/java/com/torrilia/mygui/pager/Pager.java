package com.torrilia.mygui.pager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torrilia.mygui.ActivityBase;
import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.DoTimeoutManager;
import com.torrilia.mygui.JavaScriptInterfaceBase;
import com.torrilia.mygui.KeyboardHeightObserver;
import com.torrilia.mygui.KeyboardHeightProvider;
import com.torrilia.mygui.Notific;
import com.torrilia.mygui.OrientationEvent;
import com.torrilia.mygui.OverlayLayout;
import com.torrilia.mygui.ReadWriteUpdateLock;
import com.torrilia.mygui.ReentrantReadWriteUpdateLock;
import com.torrilia.mygui.RefreshEvent;
import com.torrilia.mygui.SizeEvent;
import com.torrilia.mygui.SystemUtil;
import com.torrilia.mygui.UrlComparer;
import com.torrilia.mygui.UrlEvent;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

public class Pager extends FrameLayout implements KeyboardHeightObserver {

    String mszApplication;
    public Deque<PagerLayer> mWindows;
    public Deque<PagerLayer> mTopMostWindows;
    public Deque<PagerLayer> mHiddenWindows;
    public Deque<PagerLayer> mAllWindows;
    //named windows, looked up by their id
    Map mNamedWindows;
    String mszStartUrl;
    String mszRootUrl;
    String mszSearch;
    static Pager mInstance;
    ReadWriteUpdateLock mLock;
    JavaScriptInterfaceBase mInterface = null;
    PagerLayer mpLayerLoading = null;
    PagerLayer mpLayerCurrent = null;
    String mszUuid;
    ViewGroup mpRootView = null;
    ProgressBar mProgressView = null;
    OverlayLayout mpFullOverlay = null;
    boolean mbLoading = false;
    protected int miGarbageTimeout = 5000;
    protected int miOverlayColor = 0xFF252525;

    public Pager(Context context) {
        super(context);
        init();
    }

    public Pager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Pager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        // Every constructor overwrites the static instance, so getSingleton() returns the last
        // Pager built. It must be set before the search page below calls Pager.getSingleton().
        mInstance = this;
        mWindows = new ArrayDeque<>();
        mTopMostWindows = new ArrayDeque<>();
        mHiddenWindows = new ArrayDeque<>();
        mAllWindows = new ArrayDeque<>();
        mNamedWindows = new HashMap();
        mLock = new ReentrantReadWriteUpdateLock();
        mszApplication = "und";
        mszSearch = "";

        //initialise eventbus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        mSearchPage = new PagerLayer(ApplicationSingleton.getContext());
        mSearchPage.init(33416);
        mSearchHtml = new WebHtml();
        mSearchHtml.create();
        mSearchPage.setPager(Pager.getSingleton());
        mSearchPage.setView(mSearchHtml.getView());
        mSearchPage.setParent(this);
        mSearchPage.setUserData(mSearchHtml);
        mSearchPage.create();
        mSearchPage.setVisibility(View.GONE);

        // The overlay starts fully transparent and GONE. create() attaches it to the root view.
        mpFullOverlay = new OverlayLayout(ApplicationSingleton.getMainActivity());
        mpFullOverlay.setBackgroundColor(miOverlayColor);
        mpFullOverlay.setAlpha(0.0f);
        mpFullOverlay.setVisibility(View.GONE);
        mpFullOverlay.setOnTouchListener(new OverlayCoordinator());

        mProgressContainer = new RelativeLayout(ApplicationSingleton.getMainActivity());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mProgressContainer.setLayoutParams(lp);
        mProgressContainer.setBackgroundColor(0xFFFFFFFF);
        mProgressView = new ProgressBar(ApplicationSingleton.getMainActivity(), null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams lpProgress = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpProgress.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mProgressView.setLayoutParams(lpProgress);
        mProgressContainer.addView(mProgressView);
        mProgressContainer.setVisibility(View.GONE);
        mProgressContainer.setAlpha(0);

        addView(mProgressContainer);

        //initialise the settings
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        CookieManager.getInstance().setAcceptCookie(true);

        //create a uuid for this instance
        mszUuid = UUID.randomUUID().toString().replace("-", "");
    }

    public void initEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void releaseEventBus() {
        //release eventbus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void resume() {
        //activate eventbus, because the activity has resumed
        initEventBus();
    }

    public void release() {
        //deactivate eventbus, because the activity has gone away
        releaseEventBus();
    }

    /**
     * @param b set whether we will handle nested scrolling within pager
     */
    public void setNestedEnable(boolean b) {
        mbNestedEnable = b;
    }

    public boolean isNestedEnable() {
        return mbNestedEnable;
    }

    /**
     * @return how many windows we have.
     */
    public int getCount() {
        return mWindows.size();
    }

    /**
     * pull to refresh state, whether the user can refresh page by being at top of screen
     */
    boolean mbCanRefresh = false;
    boolean mbNestedEnable = true;
    PagerLayer mSearchPage = null;
    WebHtml mSearchHtml = null;
    boolean mSearchPagePopulated = false;
    KeyboardHeightProvider mKeyboardObserver = null;
    RelativeLayout mProgressContainer = null;
    View mBackButton = null;

    public boolean showBackgroundProgress() {
        return showBackgroundProgress(false);
    }

    public boolean showBackgroundProgress(boolean bFromParent) {
        // When windows exist, the spinner is shown only if the caller forces it with bFromParent.
        if (mWindows.size() != 0 && !bFromParent) {
            return false;
        }
        Rect r1 = new Rect();
        Rect r2 = new Rect();
        getGlobalVisibleRect(r1);
        getWindowVisibleDisplayFrame(r2);
        //r1.top, r1.bottom, r2.bottom
        int iTopBorder = r1.top - r2.top;
        int iBottomBorder = r1.bottom - r2.bottom;
        iBottomBorder = iBottomBorder + iTopBorder;
        mProgressView.setPadding(0, 0, 0, iBottomBorder);
        // A hide still pending would take this spinner down.
        DoTimeoutManager.getInstance().clearTimeOut("background_progress");
        mProgressContainer.setVisibility(View.VISIBLE);
        mProgressContainer.animate().alpha(1.0f).setDuration(300).start();

        mProgressContainer.bringToFront();
        return true;
    }

    public void hideBackgroundProgress() {
        mProgressContainer.animate().alpha(0.0f).setDuration(300).start();
        // GONE is applied after 500 ms, so the 300 ms fade-out finishes first.
        DoTimeoutManager.getInstance().timeOut("background_progress", 500, new Runnable() {
            @Override
            public void run() {
                mProgressContainer.setVisibility(View.GONE);
            }
        });

    }

    /**
     * @brief setup the pager object
     */
    public void create() {
        //add the overlay, this will always be the root children
        mpRootView.addView(mpFullOverlay);

        //setup keyboard observation
        mKeyboardObserver = new KeyboardHeightProvider(ApplicationSingleton.getSingleton().getActivity());
        // Posting delays the keyboard observer's start until after the current UI message.
        mpRootView.post(new Runnable() {
            @Override
            public void run() {
                if (Define.isset(mKeyboardObserver)) {
                    mKeyboardObserver.start();
                    mKeyboardObserver.setKeyboardHeightObserver(Pager.getSingleton());
                }
            }
        });

        //setup back button
        PagerBackButton.getSingleton().init();
    }

    /**
     * @param layer the layer whose window list is wanted
     * @brief returns the window list that a provided layer belongs to
     */
    public Deque<PagerLayer> getList(PagerLayer layer) {
        // LAYER_TOPMAIN selects the topmost list. addPage uses the same flag to parent such
        // layers to mpRootView rather than to the pager.
        if ((layer.getType() & PagerLayer.LAYER_TOPMAIN) == PagerLayer.LAYER_TOPMAIN) {
            return mTopMostWindows;
        }

        return mWindows;
    }

    /**
     * @param view layer view that we want to get the pager layer
     *             (should be object created from PagerLayer)
     * @return the PagerLayer Object associated with the provided view, or null.
     */
    public PagerLayer getPage(View view) {
        Iterator<PagerLayer> list = mAllWindows.descendingIterator();
        while (list.hasNext()) {
            PagerLayer c = list.next();
            if (c.mLayerView == view) {
                return c;
            }
        }
        return null;
    }

    /**
     * @param szUuid the uuid of a PagerLayer that we want to get
     * @return the PagerLayer object that has the provided UUID, or null
     */
    public PagerLayer getPage(String szUuid) {
        Iterator<PagerLayer> list = mAllWindows.descendingIterator();
        while (list.hasNext()) {
            PagerLayer c = list.next();

            if (c.getUuid().equals(szUuid)) {
                return c;
            }
        }
        return null;
    }

    /**
     * @param view  the view that will be created as a new PagerLayer object
     * @param iType the types of the new PagerLayer such as popup, non-overlay, etc
     * @return the new PagerLayer that was created
     */
    public PagerLayer addPage(View view, int iType) {
        PagerLayer pLayer = new PagerLayer(ApplicationSingleton.getContext());
        pLayer.init(iType);
        pLayer.setPager(Pager.getSingleton());
        pLayer.setView(view);
        if ((iType & PagerLayer.LAYER_TOPMAIN) == PagerLayer.LAYER_TOPMAIN) {
            pLayer.setParent(mpRootView);
        } else {
            pLayer.setParent(this);
        }
        pLayer.create();

        //append it to the deque
        Deque<PagerLayer> windows = getList(pLayer);
        // push() places the new layer at the front, which getTopLayer and getCurrentLayer read as
        // the top.
        windows.push(pLayer);

        return pLayer;
    }

    /**
     * @return the singleton for the pager object
     */
    public static Pager getSingleton() {
        return mInstance;
    }

    /**
     * @param interface_obj the JavaScriptInterfaceBase object used to communicate with javascript
     */
    public void setJavaInterface(JavaScriptInterfaceBase interface_obj) {
        mInterface = interface_obj;
        if (Define.isset(mSearchHtml)) {
            mSearchHtml.setInterface(mInterface);
        }
    }

    public int getGarbageTimeout() {
        return miGarbageTimeout;
    }

    /**
     * @param pTopElement the PagerLayer that is taking the responsibility to refresh everything
     * @brief refresh process. this will clear all windows except the one that was passed
     */
    public void refresh(final PagerLayer pTopElement) {
        //update the progress
        showBackgroundProgress(true);

        //delete all the hidden windows. really the top layer definitions
        Iterator<PagerLayer> vIterHiddenElements = mHiddenWindows.descendingIterator();
        while (vIterHiddenElements.hasNext()) {
            //get the page layer
            PagerLayer pLayer = vIterHiddenElements.next();

            //remove it immediately
            vIterHiddenElements.remove();

            //obviously a top element
            pLayer.clear();
        }

        //delete all the named windows
        Set vNamedWindows = mNamedWindows.entrySet();
        Iterator vIterNamedWindows = vNamedWindows.iterator();
        while (vIterNamedWindows.hasNext()) {
            Map.Entry mEntry = (Map.Entry) vIterNamedWindows.next();
            PagerLayer pLayer = (PagerLayer) mEntry.getValue();
            pLayer.clear();
        }
        // The map is emptied only after every named layer has been cleared.
        mNamedWindows.clear();

        //delete all children except for the pTopPage
        Iterator<PagerLayer> iter = mWindows.iterator();
        while (iter.hasNext()) {
            PagerLayer pLayer = iter.next();
            // Layers are compared by UUID. pTopElement survives even if it is not in mWindows
            // itself.
            if (pTopElement.getUuid().equals(pLayer.getUuid()) == false) {
                iter.remove();
                pLayer.clear();
            }
        }

        //reload the start page
        pTopElement.load(mszStartUrl, true)
                .done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String result) {
                        hideBackgroundProgress();
                    }

                })
                .fail(new FailCallback<String>() {
                    @Override
                    public void onFail(String result) {
                        Pager.getSingleton().hideMainOverlay();
                        hideBackgroundProgress();
                    }
                });

        //send event refresh
        EventBus.getDefault().post(new RefreshEvent(pTopElement));
    }

    /**
     * @return the search page layer object (embedded in pager)
     */
    public PagerLayer getSearchPage() {
        return mSearchPage;
    }

    /**
     * @return the top resumed PagerLayer object
     */
    public PagerLayer getVisiblePage() {
        // The search page wins whenever its state has LAYER_OPEN. Topmost windows are not considered
        // here, unlike in getCurrentLayer.
        if (isSearchVisible()) {
            return mSearchPage;
        }
        if (mWindows.size() > 0) {
            return mWindows.getFirst();
        }
        return null;
    }

    /**
     * @return the collection of windows, ordered by depth
     */
    public Deque<PagerLayer> getWindows() {
        return mWindows;
    }

    /**
     * @return whether the search web page has been loaded once
     */
    public boolean isSearchPagePopulated() {
        return mSearchPagePopulated;
    }

    /**
     * @param szAppName set the application name
     */
    public void setApplication(String szAppName) {
        mszApplication = szAppName;
    }

    /**
     * @param url the new root url used as the base for "/" like urls
     */
    public void setRootUrl(String url) {
        try {
            URL mURL = new URL(url);
            Uri.Builder builder;
            if (mURL.getPath().endsWith("/")) {
                builder = new Uri.Builder().scheme(mURL.getProtocol()).encodedAuthority(mURL.getAuthority()).encodedPath(mURL.getPath());
            } else {
                builder = new Uri.Builder().scheme(mURL.getProtocol()).encodedAuthority(mURL.getAuthority());
            }
            mszStartUrl = url;
            mszRootUrl = builder.build().toString();
            if (!mszRootUrl.endsWith("/")) {
                mszRootUrl += "/";
            }
            EventBus.getDefault().post(new UrlEvent(mszRootUrl));
        } catch (MalformedURLException e) {

        }
    }

    /**
     * @return the root url used for url normalisation
     */
    public String getRootUrl() {
        return mszRootUrl;
    }

    /**
     * @param pView the view of the main layer
     */
    public void setMainView(ViewGroup pView) {
        mpRootView = pView;
    }

    /**
     * @return the view that represents the main layer
     */
    public ViewGroup getMainView() {
        return mpRootView;
    }

    /**
     * @param szUrl will convert "/" based url information into a complete url string using the page's
     *              root url
     * @return the normalised url
     */
    public String normaliseUrl(String szUrl) {
        try {
            URI mURI = new URI(szUrl);
            String szNormalUrl;
            if (!Define.isset(mURI.getHost())) {
                szNormalUrl = mszRootUrl + szUrl;
            } else {
                szNormalUrl = szUrl;
            }

            //automatically add application information
            if (szNormalUrl.indexOf("application=") == -1) {
                if (Define.isset(mURI.getQuery())) {
                    szNormalUrl += "&application=" + mszApplication;
                } else {
                    szNormalUrl += "?application=" + mszApplication;
                }
            }

            return szNormalUrl;
        } catch (URISyntaxException e) {

        }
        // A url that fails URI parsing is prefixed with the root but gets no application
        // parameter.
        return mszRootUrl + szUrl;
    }

    /**
     * works identically to reload
     */
    public Promise pageReload(final String szUrl) {
        return reload(szUrl);
    }

    /**
     * @param szUrl same functionality as load, except it only will affect the top
     *              window.
     */
    public Promise reload(final String szUrl) {
        final DeferredObject<String, String, String> deferred = new DeferredObject<>();
        // The lookup and the load run on the UI thread, and the returned promise settles from
        // there.
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //get the webhtml instance
                PagerLayer pLayer = getVisiblePage();
                //no page to reload into
                if (pLayer == null) {
                    deferred.reject(szUrl);
                    return;
                }
                WebHtml pWeb = (WebHtml) pLayer.getUserData();
                final String szNormalUrl = getSingleton().normaliseUrl(szUrl);

                //update the progress
                showBackgroundProgress(true);

                pWeb.load(szNormalUrl, false)
                        .done(new DoneCallback<String>() {
                            @Override
                            public void onDone(String result) {
                                hideBackgroundProgress();

                                deferred.resolve(result);
                            }

                        })
                        .fail(new FailCallback<String>() {
                            @Override
                            public void onFail(String result) {
                                hideBackgroundProgress();
                                deferred.reject(result);
                            }
                        });
            }
        });

        return deferred.promise();
    }

    public void popupLoad(String szUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(szUrl));
        ApplicationSingleton.getContext().startActivity(intent);
    }

    /**
     * @brief will attempt to load the url in an external browser. If that fails
     * open the fallback url instead
     */
    public void popupLoadFallback(String szUrl, String szSubUrl) {
        // Any exception from starting the first intent, such as no app handling it, triggers the
        // fallback. Exceptions from the fallback itself propagate.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(szUrl));
            ApplicationSingleton.getContext().startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(szSubUrl));
            ApplicationSingleton.getContext().startActivity(intent);
        }
    }

    public Promise load(final String szUrl) {
        return load(szUrl, false);
    }

    public Promise load(final String szUrl, boolean bForcePop) {
        // Each plain load gets a fresh random UUID as its layer id.
        return load(szUrl, bForcePop, false, UUID.randomUUID().toString());
    }

    public String loadGetUuid(final String szUrl, boolean bForcePop) {
        // The id is returned before the layer exists, because creation is posted to the UI thread.
        // If the load is refused or acknowledged by the activity, no layer with this id is ever
        // created.
        String LayerUuid = UUID.randomUUID().toString();
        load(szUrl, bForcePop, false, LayerUuid);
        return LayerUuid;
    }

    public String loadGetUuid(final String szUrl, boolean bForcePop, boolean bBypassCheck) {
        String LayerUuid = UUID.randomUUID().toString();
        load(szUrl, bForcePop, bBypassCheck, LayerUuid);
        return LayerUuid;
    }

    /**
     * setup the new page layer
     */
    public Promise load(final String szUrl, boolean bForcePop, final boolean bBypassCheck, final String szUUID) {
        final DeferredObject<String, String, String> deferred = new DeferredObject<>();

        // The activity sees the normalised url first. If it sets mbAck, the request counts as
        // handled: the promise resolves with the raw url, and no layer is created.
        PagerEvent event = new PagerEvent(4096, normaliseUrl(szUrl));
        ((ActivityBase) ApplicationSingleton.getMainActivity()).onEvent(event);
        if (event.mbAck) {
            return deferred.resolve(szUrl);
        }

        //are we loading something?
        if (mbLoading) {
            return deferred.reject(szUrl);
        }
        mbLoading = true;

        final Pager pSelf = this;

        //create the pagerlayer & all the rest of the objects
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //create a comparing object
                UrlComparer cComp = new UrlComparer();

                PagerLayer pCurLayer = getCurrentLayer();

                //create the pagerlayer
                final PagerLayer pLayer = new PagerLayer(ApplicationSingleton.getContext());
                pLayer.init(16514);
                pLayer.setUuid(szUUID);

                //create a webhtml instance and attach that to the pagerlayer
                final WebHtml pWeb = new WebHtml();
                pWeb.create();
                pWeb.setUuid(pLayer.getUuid());
                if (Define.isset(mInterface)) {
                    pWeb.setInterface(mInterface);
                }
                pLayer.setPager(Pager.getSingleton());
                pLayer.setView(pWeb.getView());
                pLayer.setParent(pSelf);
                pLayer.setUserData(pWeb);
                pLayer.create();

                //make sure this layer is in front
                pLayer.bringToFront();

                //let's add this item
                getList(pLayer).push(pLayer);

                //we need to store the layer that is loading, in case it is canceled
                mpLayerLoading = pLayer;

                //convert the url to a full url
                String szNormalUrl = normaliseUrl(szUrl);

                //overlay the new layer unless it is already the current one
                if (!Define.isset(pCurLayer) || pLayer.getUuid().equals(pCurLayer.getUuid()) == false) {
                    pLayer.overlay(true);
                }

                // back() may have cancelled this load between posting and running. In that case
                // the overlay and progress are reset and the promise resolves without loading the
                // url.
                if (!mbLoading) {
                    //reset our state
                    Pager.getSingleton().hideMainOverlay();
                    hideBackgroundProgress();
                    deferred.resolve(szUrl);
                    mpLayerLoading = null;
                    return;
                }

                //send loading event
                EventBus.getDefault().post(new PagerEvent(pLayer, PagerLayer.LAYER_LOADING));
                pLayer.loading(true);

                //load the url
                pLayer.setUrl(szNormalUrl);

                // The first regular window is shown directly, without the overlay transition.
                if ((pLayer.getType() & PagerLayer.LAYER_TOPMAIN) != PagerLayer.LAYER_TOPMAIN) {
                    if (mWindows.size() == 1) {
                        //don't do any overlay style stuff, just sit back and watch.
                        pLayer.overlay(false);
                        pLayer.show(false);
                    }
                }

                pWeb.load(szNormalUrl)
                        .done(new DoneCallback<String>() {
                            @Override
                            public void onDone(String result) {
                                //no longer restoring
                                pLayer.loading(false);

                                //set the window visible or not
                                pLayer.show(mWindows.size() > 1);

                                //remove the progress
                                hideBackgroundProgress();

                                //using a do timeout gives the overlay hide and fade out a better feel.
                                DoTimeoutManager.getInstance().timeOut(300, new Runnable() {
                                    @Override
                                    public void run() {
                                        //hide the full overlay (if visible)
                                        getSingleton().hideMainOverlay();

                                        //set this to be the current layer
                                        mpLayerCurrent = pLayer;
                                        mpLayerLoading = null;

                                        //no longer loading
                                        mbLoading = false;

                                        // In this case the returned promise is never resolved or
                                        // rejected, so callers waiting on it get no callback.
                                        if ((pLayer.miState & PagerLayer.LAYER_HIDE) == PagerLayer.LAYER_HIDE || (pLayer.miState & PagerLayer.LAYER_CLOSE) == PagerLayer.LAYER_CLOSE) {
                                            //the page was closed or hidden in the meantime, so nothing is posted.
                                            return;
                                        }

                                        //broadcast the loading state
                                        EventBus.getDefault().post(new PagerEvent(pLayer, PagerLayer.LAYER_WEB_LOADED));

                                        //resolve
                                        deferred.resolve(result);
                                    }
                                });

                            }
                        })
                        .fail(new FailCallback<String>() {

                            @Override
                            public void onFail(String result) {
                                //no longer loading
                                mpLayerLoading = null;
                                mbLoading = false;

                                //remove the progress
                                hideBackgroundProgress();

                                //pop the window off
                                pLayer.overlay(false);

                                EventBus.getDefault().post(new PagerEvent(pLayer, PagerLayer.LAYER_ERROR));

                                //make sure the window is hidden
                                pLayer.hide(false);

                                //show the error
                                Notific.getSingleton().error(result);

                                //reject
                                deferred.reject(result);
                            }
                        });
            }
        });

        return deferred.promise();
    }

    public Promise startLoad(final String szUrl) {
        return startLoad(szUrl, false);
    }

    /**
     * @brief load this url into the visible page and hide all other pages
     */
    public Promise startLoad(final String szUrl, boolean bForceLoad) {
        final DeferredObject<String, String, String> deferred = new DeferredObject<>();

        //hide the search page (if visible)
        hideSearch();

        //hide the other layers and load into the visible one
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //get the topmost layer
                PagerLayer pLayer = getVisiblePage();

                //does this layer not exist? weird
                if (pLayer == null) {
                    //create the pagerlayer
                    pLayer = new PagerLayer(ApplicationSingleton.getContext());
                    pLayer.init(16514);
                    pLayer.setUuid(UUID.randomUUID().toString());

                    //create a webhtml instance and attach that to the pagerlayer
                    WebHtml pWeb = new WebHtml();
                    pWeb.create();
                    pWeb.setUuid(pLayer.getUuid());
                    if (Define.isset(mInterface)) {
                        pWeb.setInterface(mInterface);
                    }
                    pLayer.setPager(Pager.getSingleton());
                    pLayer.setView(pWeb.getView());
                    pLayer.setParent(Pager.getSingleton());
                    pLayer.setUserData(pWeb);
                    pLayer.create();

                    //make sure this layer is in front
                    pLayer.bringToFront();
                    pLayer.show(false);
                }
                final WebHtml pWeb = (WebHtml) pLayer.getUserData();

                //normalise the url and show the progress
                final String szNormalUrl = getSingleton().normaliseUrl(szUrl);
                showBackgroundProgress(true);

                //hide all the other layers (a copy: hiding a layer takes it out of mWindows)
                Iterator<PagerLayer> iter = new ArrayDeque<>(mWindows).iterator();
                while (iter.hasNext()) {
                    PagerLayer pCheckLayer = iter.next();
                    if (pCheckLayer.getUuid().equals(pLayer.getUuid()) == false) {
                        pCheckLayer.hide(false);
                    }
                }

                final PagerLayer pPage = pLayer;

                //load into the layer
                pWeb.load(szNormalUrl, bForceLoad)
                        .done(new DoneCallback<String>() {
                            @Override
                            public void onDone(String result) {
                                //remove the progress
                                hideBackgroundProgress();
                                EventBus.getDefault().post(new PagerEvent(pPage, PagerLayer.LAYER_WEB_LOADED));
                                deferred.resolve(result);
                            }
                        })
                        .fail(new FailCallback<String>() {

                            @Override
                            public void onFail(String result) {
                                //remove the progress
                                hideBackgroundProgress();
                                deferred.reject(result);
                            }
                        });
            }
        });
        return deferred.promise();
    }

    /**
     * @brief brings all hidden top-most windows to the front.
     */
    public void updateTopMost() {
        // Walking from the tail means the front element gets bringToFront last and ends up on top.
        // Only hidden layers carrying type flag LAYER_TOPMAIN are raised.
        if (mHiddenWindows.size() == 0) {
            return;
        }
        Iterator<PagerLayer> list = mHiddenWindows.descendingIterator();
        while (list.hasNext()) {
            PagerLayer c = list.next();
            if ((c.getType() & PagerLayer.LAYER_TOPMAIN) == PagerLayer.LAYER_TOPMAIN) {
                c.bringToFront();
            }
        }
    }

    /**
     * @return whether a topmost window was hidden
     * @brief hides the first topmost window, as long as there is more than
     * one main window.
     */
    public boolean backTopMain() {
        //if there are no more than one main window, then don't close anything
        if (mWindows.size() <= 1) {
            return false;
        }

        //check whether we have any topmost layers
        Iterator<PagerLayer> list = mTopMostWindows.iterator();
        if (list.hasNext()) {
            PagerLayer c = list.next();

            //only hide element
            c.hide(true);
            return true;
        }


        return false;
    }

    /**
     * @return whether a window was popped or not
     */
    public boolean back() {
        //if we are loading a new page, we want to cancel the loading and go back to the previous page
        if (Define.isset(mpLayerLoading)) {
            mbLoading = false;
            mpLayerLoading.cancel();
            mWindows.remove(mpLayerLoading);
            mTopMostWindows.remove(mpLayerLoading);
            if (Define.isset(mpLayerCurrent)) {
                mpLayerCurrent.overlay(false);
            }
            hideMainOverlay();
            //hide the cancelled layer
            mpLayerLoading.setVisibility(View.GONE);
            mpLayerLoading = null;
            return true;
        }

        //if there are no topmost windows and at most one main window
        if (mTopMostWindows.size() == 0 && mWindows.size() <= 1) {
            //use our top level check
            mpLayerCurrent = getTopLayer();
            if (Define.isset(mpLayerCurrent) && (mpLayerCurrent.getType() & PagerLayer.LAYER_CAN_CLOSE) != PagerLayer.LAYER_CAN_CLOSE) {
                //the last window is only popped if it is an auto-closing one
                return false;
            }
        }

        //if there are mainstream windows then pop them off
        PagerLayer c = null;
        // Topmost windows are always popped before regular ones.
        if (mTopMostWindows.size() > 0) {
            //pop the first element, before it gets lost
            c = mTopMostWindows.pop();
        } else {
            if (mWindows.size() == 0) {
                return false;
            }

            //pop the first element, before it gets lost
            c = mWindows.pop();
        }

        //if this window is an auto-closing one, then close it
        if ((c.getType() & PagerLayer.LAYER_CAN_CLOSE) == PagerLayer.LAYER_CAN_CLOSE) {
            //close
            c.close(true);
        } else {
            //only hide element
            c.hide(true);
        }

        mpLayerCurrent = getTopLayer();
        return true;
    }

    /**
     * @return the top-most level window
     */
    public PagerLayer getTopLayer() {
        //check to see if we have top most layers
        if (mTopMostWindows.size() != 0) {
            return mTopMostWindows.getFirst();
        }

        //otherwise use the regular window list
        if (mWindows.size() == 0) {
            return null;
        }
        return mWindows.getFirst();
    }

    /**
     * @param pLayerView retrieve the PagerLayer that has the View (should be declared as a PagerLayer)
     * @return the PagerLayer object represented by the provided View, or null
     */
    public PagerLayer getLayer(View pLayerView) {
        Iterator<PagerLayer> iter = mWindows.iterator();
        while (iter.hasNext()) {
            PagerLayer pPage = iter.next();
            // Views are matched by id, not by identity. Views that never had an id set all share
            // View.NO_ID, so the first of them in the list matches.
            if (pPage.mLayerView.getId() == pLayerView.getId()) {
                return pPage;
            }
        }

        return null;
    }

    /**
     * @return whichever layer is currently being used by the user
     */
    public PagerLayer getCurrentLayer() {
        // Same lookup order as getTopLayer: the front topmost window, else the front regular
        // window, else null.
        if (mTopMostWindows.size() > 0) {
            return mTopMostWindows.getFirst();
        }
        if (mWindows.size() == 0) {
            return null;
        }

        return mWindows.getFirst();
    }

    /**
     * @return the first PagerLayer of the regular window list
     */
    public PagerLayer getCurrentWindowLayer() {
        if (mWindows.size() == 0) {
            return null;
        }
        return mWindows.getFirst();
    }

    /**
     * @brief updates the size the layer
     */
    public void updateSize() {
        //obtain the size of the pager object
        Rect r1 = new Rect();
        getGlobalVisibleRect(r1);

        Iterator<PagerLayer> iter = mTopMostWindows.descendingIterator();
        while (iter.hasNext()) {
            PagerLayer pLayer = iter.next();
            pLayer.updateSize();
        }

        iter = mWindows.descendingIterator();
        while (iter.hasNext()) {
            PagerLayer pLayer = iter.next();
            pLayer.updateSize();
        }

        Iterator<PagerLayer> hiddenWindows = mHiddenWindows.descendingIterator();
        while (hiddenWindows.hasNext()) {
            PagerLayer pLayer = hiddenWindows.next();
            pLayer.updateSize();
        }

        if (Define.isset(mSearchPage)) {
            mSearchPage.updateSize();
        }

        //microfunctionality to keep progress bar in the nice position in the center.
        mProgressView.setPadding(0, 0, 0, r1.top);
    }

    public void updatePageWidth(String szUuid, int iWidth) {
        Iterator<PagerLayer> vIter = mAllWindows.descendingIterator();
        PagerLayer pLayer = null;
        while (vIter.hasNext()) {
            PagerLayer check = vIter.next();
            if (check.getUuid().equals(szUuid)) {
                pLayer = check;
                break;
            }
        }
        if (!Define.isset(pLayer)) {
            return;
        }
        // Unknown uuids are ignored.
        pLayer.setWidth(iWidth);
    }

    public void updatePageHeight(String szUuid, int iHeight) {
        Iterator<PagerLayer> vIter = mAllWindows.descendingIterator();
        PagerLayer pLayer = null;
        while (vIter.hasNext()) {
            PagerLayer check = vIter.next();
            if (check.getUuid().equals(szUuid)) {
                pLayer = check;
                break;
            }
        }
        if (!Define.isset(pLayer)) {
            return;
        }
        // Unknown uuids are ignored.
        pLayer.setHeight(iHeight);
    }

    public Promise search(String str) {
        // The raw, unencoded text is kept for getSearchText().
        mszSearch = str;
        String szUrl = null;
        try {
            // UTF-8 is always supported by Java, so the catch never runs. For example, "a b&c"
            // encodes to "search?search=a+b%26c".
            szUrl = "search?search=" + URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return searchUrl(szUrl);
    }

    public String getSearchText() {
        return mszSearch;
    }

    public Promise searchUrl(String szUrl) {
        final DeferredObject<String, String, String> deferred = new DeferredObject<>();

        //get the current layer, in case we have to hide it
        PagerLayer pLayer = null;
        if (mWindows.size() > 0) {
            pLayer = mWindows.getFirst();
        }

        //populate the search page and fetch the new search page
        final PagerLayer pPage = mSearchPage;
        // Marking the search page as the loading layer lets hideSearch() and back() cancel this
        // request.
        mpLayerLoading = mSearchPage;

        mSearchPage.setVisibility(View.VISIBLE);
        mSearchPage.bringToFront();
        mSearchPage.show(true);

        showBackgroundProgress(true);
        mSearchHtml.load(normaliseUrl(szUrl), false, true)
                .done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String result) {
                        //not loading anymore
                        mbLoading = false;
                        mSearchPagePopulated = true;

                        //remove the progress
                        hideBackgroundProgress();

                        //check to see if we should ignore this request
                        if (!Define.isset(mpLayerLoading)) {
                            return;
                        }
                        // A hideSearch(), back() or layerHtml() call in the meantime replaced or
                        // cleared mpLayerLoading. The result is then dropped and the promise never
                        // resolves, but mSearchPagePopulated has already been set above.
                        if (mpLayerLoading.getUuid().equals(mSearchPage.getUuid()) == false) {
                            return;
                        }

                        mpLayerCurrent = pPage;
                        mpLayerLoading = null;

                        deferred.resolve(result);
                    }
                })
                .fail(new FailCallback<String>() {
                    @Override
                    public void onFail(String result) {
                        mpLayerLoading = null;

                        //remove the progress
                        hideBackgroundProgress();

                        mbLoading = false;
                        deferred.reject(result);
                    }
                });

        return deferred.promise();
    }

    public String getSearchUrl() {
        return mSearchHtml.getUrl();
    }

    public boolean isMainOverlayVisible() {
        return mpFullOverlay.getVisibility() == View.VISIBLE ? true : false;
    }

    public void showMainOverlay() {
        mpFullOverlay.setVisibility(View.VISIBLE);
        mpFullOverlay.bringToFront();
        mpFullOverlay.clearAnimation();
        mpFullOverlay.animate().alpha(0.6f).setDuration(300).start();
        // Cancels a pending "mainoverlay" timeout from hideMainOverlay, so an earlier hide cannot
        // set the overlay GONE after it has been shown again.
        DoTimeoutManager.getInstance().clearTimeOut("mainoverlay");
    }

    /**
     * @brief clears and removes all regular windows
     */
    public void clearAll() {
        // Only regular windows are cleared. Topmost, hidden and named windows are left in place.
        Iterator<PagerLayer> list = mWindows.iterator();
        while (list.hasNext()) {
            PagerLayer c = list.next();
            // Out of the list first: clear() also takes the layer out of it.
            list.remove();
            c.clear();
        }
    }

    public boolean hideMainOverlay() {
        //if we are setup as not visible, then just do nothing
        if (mpFullOverlay.getVisibility() != View.VISIBLE) {
            return false;
        }

        mpFullOverlay.animate().alpha(0.0f).setDuration(300).start();
        // The 500 ms delay outlasts the 300 ms fade. The timeout is named so that showMainOverlay
        // can cancel it.
        DoTimeoutManager.getInstance().timeOut("mainoverlay", 500, new Runnable() {
            @Override
            public void run() {
                mpFullOverlay.setVisibility(View.GONE);
            }
        });
        return true;
    }

    public boolean isSearchVisible() {
        if ((mSearchPage.getState() & PagerLayer.LAYER_OPEN) == PagerLayer.LAYER_OPEN) {
            return true;
        }
        return false;
    }

    public void showSearch() {
        //clear the cancel flag of the search page
        mSearchPage.setState(mSearchPage.getState() & ~PagerLayer.LAYER_CANCEL);

        if (Define.isset(mSearchPage) && mSearchPagePopulated) {
            mSearchPage.show(true);
        }
    }

    /**
     * @brief hide the searchpage
     */
    public void hideSearch() {
        if (Define.isset(mSearchPage)) {
            // The load is cancelled only if the search page is the one in flight.
            if (Define.isset(mpLayerLoading) && mpLayerLoading.getUuid().equals(mSearchPage.getUuid())) {
                mSearchPage.cancel();
                mSearchPage.overlay(false);
                mpLayerLoading = null;
            }
            mSearchPage.hide(true);
            // After 500 ms, the overlay is lowered on whichever layer is on top at that moment.
            DoTimeoutManager.getInstance().timeOut(500, new Runnable() {
                @Override
                public void run() {
                    //lower the overlay
                    if (Define.isset(getSingleton().getTopLayer())) {
                        getSingleton().getTopLayer().overlay(false);
                    }
                }
            });
        }
    }

    /**
     * @param szId        layer id that will reference this page object
     * @param szHtml      html content posted into the layer
     * @param szPos       "top","left","right", or "bottom" possible locations for the layer
     * @param iWindowType additional layer type flags
     */
    public void layerHtml(final String szId, final String szHtml, final String szPos, final int iWindowType) {
        final Pager pSelf = this;

        //create the pagerlayer & all the rest of the objects
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //if there is a current loader and the uuid is matched, just bail
                if (Define.isset(mpLayerLoading) && mpLayerLoading.getUuid().equals(szId)) {
                    return;
                }

                PagerLayer pLayer = null;

                //kill the keyboard in case it is visible
                SystemUtil.hideSoftKeyboard();

                //before we create the new layer, see if the uuid has been created already
                //if so, then show it and bail out
                if (mAllWindows.size() > 0) {
                    Iterator alllist = mAllWindows.iterator();
                    while (alllist.hasNext()) {
                        PagerLayer pCheck = (PagerLayer) alllist.next();
                        if (pCheck.getUuid().equals(szId)) {
                            pCheck.show(true);
                            return;
                        }
                    }
                }

                if (mNamedWindows.size() > 0) {
                    pLayer = (PagerLayer) mNamedWindows.get(szId);
                    if (Define.isset(pLayer)) {
                        pLayer.show(true);
                        return;
                    }
                }

                // The position is added to the type flags: left 0x41, right 0x42, top 0x44, bottom
                // 0x48. All four share bit 0x40.
                switch (szPos) {
                    case "left":
                        pLayer = new PagerLayer(ApplicationSingleton.getContext());
                        pLayer.init(iWindowType | 0x41);
                        break;
                    case "right":
                        pLayer = new PagerLayer(ApplicationSingleton.getContext());
                        pLayer.init(iWindowType | 0x42);
                        break;
                    case "bottom":
                        pLayer = new PagerLayer(ApplicationSingleton.getContext());
                        pLayer.init(iWindowType | 0x48);
                        break;
                    case "top":
                        pLayer = new PagerLayer(ApplicationSingleton.getContext());
                        pLayer.init(iWindowType | 0x44);
                        break;
                }

                //store this layer locally
                mpLayerLoading = pLayer;
                final PagerLayer pPage = pLayer;

                //set the uuid
                pLayer.setUuid(szId);

                //create a webhtml instance and attach that to the pagerlayer
                final WebHtml pWeb = new WebHtml();
                pWeb.create();
                pWeb.setUuid(pLayer.getUuid());
                if (Define.isset(mInterface)) {
                    pWeb.setInterface(mInterface);
                }
                pLayer.setPager(Pager.getSingleton());
                pLayer.setView(pWeb.getView());
                pLayer.setParent(pSelf);
                pLayer.setUserData(pWeb);
                pLayer.create();
                pLayer.overlay(true);
                pLayer.loading(true);

                //if this is a named window, store it
                if ((iWindowType & PagerLayer.LAYER_DONT_REMOVE) == PagerLayer.LAYER_DONT_REMOVE) {
                    mNamedWindows.put(szId, pLayer);
                }
                pWeb.getView().setBackgroundColor(Color.TRANSPARENT);

                // Left and right layers wrap their width at full height. Top and bottom keep the
                // layout params set by create().
                switch (szPos) {
                    case "bottom":
                        break;
                    case "right":
                        FrameLayout.LayoutParams lpParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        pWeb.getView().setLayoutParams(lpParams2);
                        break;
                    case "top":
                        break;
                    case "left":
                        FrameLayout.LayoutParams lpParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        pWeb.getView().setLayoutParams(lpParams3);
                        break;
                }

                //no url will be associated with the layer
                pLayer.setUrl("");

                //use the id for the name, this will help debugging later
                pWeb.loadWithPostData(getRootUrl() + "app_layer?layer_id=" + szId, szHtml, "text/html", "UTF-8")
                        .done(new DoneCallback<String>() {
                            @Override
                            public void onDone(String result) {
                                //not loading anymore & no longer pending
                                mpLayerLoading = null;

                                pPage.loading(false);
                                pPage.updateSize();
                                pPage.show(true);
                            }
                        })
                        .fail(new FailCallback<String>() {

                            @Override
                            public void onFail(String result) {
                                mpLayerLoading = null;

                                //hide the overlay
                                hideMainOverlay();
                            }
                        });
            }
        });
    }

    public void layerHide(String szId) {
        Iterator alllist = mAllWindows.iterator();
        while (alllist.hasNext()) {
            PagerLayer pCheck = (PagerLayer) alllist.next();
            if (pCheck.getUuid().equals(szId)) {
                pCheck.hide(true);
                return;
            }
        }
        return;
    }

    public void home() {
        if (mWindows.size() == 0) {
            return;
        }

        //we dont want to remove the layer
        PagerLayer pOriginLayer = mWindows.getLast();
        Iterator<PagerLayer> iter = mWindows.iterator();
        int i = 0;
        while (iter.hasNext()) {
            final PagerLayer pLayer = iter.next();
            if (pLayer.getUuid().equals(pOriginLayer.getUuid()) == false) {
                // The hides are staggered. With three windows, the front one hides at 500 ms and
                // the next at 700 ms. The layers stay in mWindows.
                int iTimeoutTime = i * 200;
                DoTimeoutManager.getInstance().timeOut(500 + iTimeoutTime, new Runnable() {
                    @Override
                    public void run() {
                        pLayer.hide(true);
                    }
                });
            }
            i++;
        }
    }

    public boolean isElementVisible(String szUuid, int x, int y, int w, int h) {
        Iterator list = mAllWindows.iterator();
        while (list.hasNext()) {
            PagerLayer c = (PagerLayer) list.next();
            if (c.getUuid().equals(szUuid) == true) {
                // Only the first layer with a matching uuid is checked. An unknown uuid gives
                // false.
                return c.isElementVisible(x, y, w, h);
            }
        }
        return false;
    }

    //************************************************* EVENT BUS INTERFACE *************************************************

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ApplicationSingleton.TriggerEvent event) {
        //update all JS with this new event (ouch)
        Iterator list = mAllWindows.iterator();
        while (list.hasNext()) {
            PagerLayer r = (PagerLayer) list.next();
            // Layer data is matched on its exact class name, so subclasses of WebHtml do not
            // receive the trigger.
            if (Define.isset(r.getUserData()) && r.getUserData().getClass().toString().equals(WebHtml.class.toString())) {
                WebHtml pWeb = (WebHtml) r.getUserData();

                //call the javascript
                ApplicationSingleton.getSingleton().javaTriggerCall(pWeb, event.mszTrigger, event.mszData1, event.mszData2);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrientationEvent event) {
        // Orientation and size changes both resize every layer in mAllWindows.
        Iterator<PagerLayer> iter = mAllWindows.descendingIterator();
        while (iter.hasNext()) {
            PagerLayer r = iter.next();
            r.updateSize();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SizeEvent event) {
        Iterator<PagerLayer> iter = mAllWindows.descendingIterator();
        while (iter.hasNext()) {
            PagerLayer r = iter.next();
            r.updateSize();
        }
    }

    /**
     * stuff with touches
     */
    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private int mLastY;
    private int mLastX;
    private int mNestedOffsetY;
    private final int[] mScrollOffset = new int[2];
    private final int[] mScrollConsumed = new int[2];

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    public void notifyChange(String szTrigger, String szValue1, String szValue2) {
        notifyChange(szTrigger, szValue1, szValue2, null);
    }

    public void notifyChange(String szTrigger, final String szValue1, final String szValue2, final String szValue3) {
        // Only the "html" and "class" triggers are forwarded, and only to regular windows.
        // szValue3 is passed only with "class".
        if (szTrigger.equals("html")) {
            Iterator<PagerLayer> iter = mWindows.iterator();
            while (iter.hasNext()) {
                PagerLayer pPage = iter.next();
                pPage.javaTrigger("application-notify-change", szValue1, szValue2);
            }
        }

        if (szTrigger.equals("class")) {
            Iterator<PagerLayer> iter = mWindows.iterator();
            while (iter.hasNext()) {
                PagerLayer pPage = iter.next();
                pPage.javaTrigger("application-notify-class", szValue1, szValue2, szValue3);
            }
        }
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {

    }

    /**
     * Routes taps on the full overlay. It consumes every touch except an ACTION_UP when at most
     * one regular window exists.
     */
    public class OverlayCoordinator implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                //nothing to dismiss when there is only the main window
                if (mWindows.size() <= 1) {
                    return false;
                }

                //let's check to see if it's safe to perform a back
                PagerLayer pLayer = mWindows.getFirst();
                // Only the front regular window is acted on: LAYER_CAN_CLOSE closes it,
                // LAYER_TOUCH hides it, and any other type is left as is. Nothing is popped from
                // mWindows here.
                if ((pLayer.getType() & PagerLayer.LAYER_CAN_CLOSE) == PagerLayer.LAYER_CAN_CLOSE) {
                    pLayer.close(true);
                } else if ((pLayer.getType() & PagerLayer.LAYER_TOUCH) == PagerLayer.LAYER_TOUCH) {
                    pLayer.hide(true);
                }
            }
            return true;
        }

    }

}
