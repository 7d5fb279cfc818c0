/*
 * Hosts one page view in a full-size FrameLayout and slides that view in from one edge of a parent
 * container, dimming what lies behind it in step with how far it is open. Type bits chosen in
 * init() (miType) fix the edge and features; state bits in miState track open, close, hide,
 * loading, sliding and cancel, and show(), close(), hide() and load() rewrite them. The expected
 * order is init(), setView() and optionally setParent(), then create(), which wraps the page,
 * joins the parent and computes target positions in updateSize(); after that, load() and the
 * show/close/hide methods move the wrapper via setPosition() or animateTo(). Each move also
 * updates the Pager singleton's window lists and posts PagerEvents on the default EventBus.
 * Touches pass through onInterceptTouchEvent() and onTouchEvent() to a SwipeShow handler that can
 * drag the layer and dismiss it.
 */
package com.torrilia.mygui.pager;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.NestedScrollingChildHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.DoTimeoutManager;
import com.torrilia.mygui.R;
import com.torrilia.mygui.SwipeLR;
import com.torrilia.mygui.SwipeShow;
import com.torrilia.mygui.SystemUtil;
import com.torrilia.mygui.TypeFacedTextView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

/**
 * PagerLayer - Implements as a layer
 *
 * @ingroup Pager
 */
@SuppressWarnings("unused")
public class PagerLayer extends FrameLayout implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Caps the pull-to-refresh trigger distance at this fraction of the parent height;
     * updateSize() takes the smaller of this cap and the dp distance.
     */
    private static float MAX_SWIPE_DISTANCE_FACTOR = .6f;
    /**
     * Pull-to-refresh trigger distance in dp; updateSize() multiplies it by the screen density
     * before comparing with the height cap.
     */
    private static int DEFAULT_REFRESH_TRIGGER_DISTANCE = 200;

    /**
     * Page content given through setView(); create() wraps it in mInnerView, and the swipe refresh
     * layout when there is one.
     */
    public View mLayerView;
    /**
     * Container this layer adds itself to in create(); when unset there, it defaults to the Pager
     * singleton, or to its main view for LAYER_TOPMAIN layers.
     */
    public ViewGroup mParentView;

    /**
     * Current top-left offset of mInnerView, written only by setPosition(); animateTo() starts
     * from it and the swipe handler captures it when a drag starts.
     */
    protected Point mPosition;
    /**
     * Targets for the hidden, closed and open states, recomputed by updateSize() for the layer's
     * edge.
     */
    protected Point mPosHide;
    protected Point mPosClose;
    protected Point mPosOpen;

    /**
     * Parent size read in create() and updateSize(); mLayerSize equals it unless the page fitted a
     * width or height.
     */
    protected Point mParentSize;
    protected Point mLayerSize;

    protected TypeFacedTextView mCloseText;
    /**
     * Laid out by updateSize() for LAYER_HOOK_BUTTON layers and hit-tested by isPointInside().
     */
    protected RelativeLayout mCloseButton;
    protected Point mButtonPosition;
    /**
     * Side of the square close button, 45 dp converted to pixels.
     */
    protected int miCloseSize;
    protected Pager mPager;
    /**
     * Stored by setKeyboardHeight() and reset to 0 by init().
     */
    protected int miKeyboardHeight;
    /**
     * Normalised address set by load(); getUrl() prefers the address of an attached WebHtml.
     */
    protected String mszUrl;
    /**
     * Random id from init(); canDismiss() compares it with the top layer's id, and hide() uses it
     * to name its removal timer.
     */
    protected String mszUuid;
    /**
     * Swipe handler built by create() for LAYER_TOUCH layers; while it exists, both touch methods
     * forward events to it.
     */
    private SwipeShow mSwipeLayer;
    private SwipeLR mSwipeLR;
    /**
     * Text for the close button; init() loads it from resources and setHookText() replaces it.
     */
    public String mszCloseText;
    private int refreshTriggerDistance =  DEFAULT_REFRESH_TRIGGER_DISTANCE;
    /** Size asked by the page through setWidth / setHeight, 0 when none. */
    private int miFitWidth = 0;
    /**
     * When positive, updateSize() also gives mInnerView this exact height instead of MATCH_PARENT.
     */
    private int miFitHeight = 0;

    /**
     * Bit set of LAYER_* type flags: one edge flag plus feature flags such as LAYER_TOUCH,
     * LAYER_CAN_REFRESH or LAYER_TOPMAIN.
     */
    public int miType = LAYER_RIGHT;
    /**
     * Bit set of LAYER_* state flags; a new layer starts hidden.
     */
    public int miState = LAYER_HIDE;

    public int miHookColor = 0xff252525;
    /**
     * Colour of the dim drawn by onDraw() behind the page, with alpha scaled by mfAlpha.
     */
    public int miOverlayColor = 0xff252525;
    /**
     * Dim strength from 0 (none) to 1 (full); setPosition() derives it from the offset and
     * overlay() animates it to 1.
     */
    float mfAlpha = 0;

    /**
     * The constants below form separate sets, each meaningful only against its own field: miType
     * flags, miState flags, or PagerEvent codes. Values repeat across sets, so 16 is
     * LAYER_HOOK_BUTTON in miType but LAYER_OVERLAYED in miState, and 32 is LAYER_TOPMAIN in
     * miType but LAYER_SLIDING in miState.
     */
    public static final int LAYER_HOOK_BUTTON =16;
    public static final int LAYER_OVERLAYED =16;
    public static final int LAYER_TOPMAIN =32;
    public static final int LAYER_SLIDING =32;
    public static final int LAYER_SIZED =64;
    public static final int LAYER_TOUCH =128;
    public static final int LAYER_SCROLL_TOUCH_DOWN =512;
    public static final int LAYER_SCROLL_TOUCH_UP =1024;
    public static final int LAYER_FIT_WIDTH =1024;
    public static final int LAYER_SCROLL =2048;
    public static final int LAYER_FIT_HEIGHT =2048;
    public static final int LAYER_CAN_CLOSE =8192;
    public static final int LAYER_DONT_SHOW =4096;
    public static final int LAYER_WEB_LOADED =8192;
    public static final int LAYER_PRE_LOADING =4096;
    public static final int LAYER_CAN_REFRESH =16384;

    public static final int LAYER_VISIBLE_WHEN_LOADING =32768;

    /**
     * Edge flags tested in miType; updateSize() checks BOTTOM, then RIGHT, then LEFT, and computes
     * no targets for TOP.
     */
    public static final int LAYER_LEFT =1;
    public static final int LAYER_RIGHT =2;
    public static final int LAYER_TOP =4;
    public static final int LAYER_BOTTOM =8;
    /**
     * State flags tested in miState; show(), close() and hide() each set one of OPEN, CLOSE and
     * HIDE and clear the other two.
     */
    public static final int LAYER_CLOSE =1;
    public static final int LAYER_HIDE =2;
    public static final int LAYER_OPEN =4;
    public static final int LAYER_CLEAR =8;
    public static final int LAYER_LOADING =64;
    /**
     * LAYER_OK and LAYER_ERROR are posted as PagerEvent codes by load() on success and on failure.
     */
    public static final int LAYER_OK =256;
    public static final int LAYER_ERROR =128;
    /**
     * Tested against miType: a layer with this bit is never detached by clear() or marked for
     * removal by hide().
     */
    public static final int LAYER_DONT_REMOVE =512;


    /**
     * State bit set by cancel(); show() and close() then clear the layer instead of moving it.
     */
    public static final int LAYER_CANCEL =256;
    /**
     * Default slide length in milliseconds; show() waits this plus 200 ms before sliding, and
     * hide() scales it by velocity.
     */
    public static final int LAYER_ANIMATION_TIME = 300;
    /** the frame layer used by the Swipe container */
    public View mSwipeView=null;
    /**
     * Wrapper whose margins setPosition() moves; create() may assign it more than once, and the
     * last assignment is the one moved.
     */
    public FrameLayout mInnerView =null;
    /**
     * Exists only after create() ran with LAYER_CAN_REFRESH; canRefresh() and isRefreshable() test
     * for it.
     */
    public SwipeRefreshLayout mSwipeRefresh=null;


    /**
     * load(), clear() and javaTrigger() cast this to WebHtml.
     */
    private Object mUserData=null;
    private Object mUserData2=null;
    static boolean sbEnabled;
    private NestedScrollingChildHelper mChildHelper;

    /**
     *   Constructor
     */
    public PagerLayer(Context context) {
        // The layer always spans its parent; the visible page is offset inside it through
        // mInnerView's margins.
        super(context);

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    }

    public PagerLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Must run before create(), setPosition() and updateSize(), since it creates the position
     * points they write into.
     */
    public void init(int iType)
    {
        miType = iType;

        mLayerView = null;
        mParentView = null;
        mSwipeRefresh = null;
        mPager = null;
        miKeyboardHeight = 0;


        // A fresh id on every init(), so a reinitialised layer no longer matches its earlier id.
        mszUuid = UUID.randomUUID().toString();
        miCloseSize = SystemUtil.dp2px(45);

        mPosition = new Point();
        mPosHide = new Point();
        mPosClose = new Point();
        mPosOpen = new Point();

        mszCloseText = ApplicationSingleton.getResources().getString(R.string.fa_times);
        // create() registers the swipe handler with this listener.
        mCompositeListener = new CompositeListener(this);

        // Registers the layer with the Pager's list of all windows; clear() removes it again.
        Pager.getSingleton().mAllWindows.add(this);
    }

    public void setPager(Pager pager)
    {
        mPager = pager;
    }
    //-----------------------------------------
    public String getUuid()
    {
        return mszUuid;
    }
    //-----------------------------------------
    Pager getPager(Pager pager)
    {
        return mPager;
    }
    //-----------------------------------------
    public String getUrl()
    {
        // A WebHtml's own address wins over the stored one, so this reflects navigation inside the
        // page.
        if(Define.isset(getUserData()) && getUserData() instanceof WebHtml)
        {
            return ((WebHtml)getUserData()).getUrl();
        }

        return mszUrl;
    }
    //-----------------------------------------
    public void setUrl(String szUrl)
    {
        mszUrl = szUrl;
    }
    //--------------------------------------------
    public void setHookText(String str)
    {
        mszCloseText = str;
    }
    //-----------------------------------------
    public void setUserData(Object userData)
    {
        mUserData = userData;
    }
    //-----------------------------------------
    public void setUserData2(Object userData)
    {
        mUserData2 = userData;
    }
    //-----------------------------------------
    public Object getUserData()
    {
        return mUserData;
    }
    //-----------------------------------------
    public Object getUserData2()
    {
        return mUserData2;
    }

    boolean mbCreated=false;
    boolean mbClear=false;

    //--------------------------------------------
    public void clear()
    {
        // The cancel bit is dropped first so the cleared layer is not treated as cancelled again;
        // the PagerEvent at the end is created whether or not anything was removed.
        miState= miState & ~LAYER_CANCEL;
        // Detaching happens only for a layer that create() attached and that lacks
        // LAYER_DONT_REMOVE.
        if ( mbCreated==true && ( miType & LAYER_DONT_REMOVE)!=LAYER_DONT_REMOVE)
        {

            // Removes the layer from its parent, the page from the layer, and the layer from the
            // hidden list and from its Pager list.
            mParentView.removeView(this);
            this.removeView(mLayerView);
            Pager.getSingleton().mHiddenWindows.remove(this);
            Pager.getSingleton().getList(this).remove(this);

            if( Define.isset(mSwipeRefresh))
                this.removeView(mSwipeRefresh);

            // Any non-null user data is cast to WebHtml and cleared, and both user data slots are
            // emptied.
            if( Define.isset(getUserData()))
            {
                ((WebHtml)getUserData()).clear();
                setUserData(null);
                setUserData2(null);
            }

            Pager.getSingleton().mAllWindows.remove(this);
        }

        new PagerEvent(LAYER_CLEAR);
    }
    //--------------------------------------------
    public void destroy()
    {
        // Hides without animation, with velocity 0 and no delete request, then clears at once.
        // Velocity 0 gives 1/0 = infinity inside hide(), clamped to 4, so the computed duration is
        // 1200 ms, though only the unanimated branch runs.
        this.hide(false,0,false);
        this.clear();
    }
    //--------------------------------------------
    /**
     * This will enable or disable the swipe refresh feature for
     * the layer. The layer must have been created with
     * LAYER_CAN_REFRESH for the swipe feature to be enabled. If it
     * was not then this function will simply do nothing.
     *
     * @param bEnable True to enable, false to disable refreshing
     */

    public void setRefreshable(boolean bEnable)
    {
        if (Define.isset(mSwipeRefresh))
        {
            mSwipeRefresh.setEnabled( bEnable );

            if (bEnable == false)
                mSwipeRefresh.setRefreshing(false);//hide loading spinner
        }
    }
    //--------------------------------------------
    /**
     * Determines if this layer can do a pull to refresh, this is not if
     * it currently would do a pull to refresh, just it is possible to do
     * so if the setRefreshable() is used.
     *
     * @return True if its has swipeRefresh option, false if not
     */

    public boolean canRefresh()
    {
        // mSwipeRefresh exists only when create() ran with LAYER_CAN_REFRESH, so this reports that
        // flag after creation.
        if (Define.isset(mSwipeRefresh))
            return true;

        return false;
    }
    //--------------------------------------------
    /**
     * Determines if the pull to refresh is currently enabled, or not
     * If it created with the LAYER_CAN_REFRESH and not disabled then
     * this fuction will return true. If it wasn't created with
     * LAYER_CAN_REFRESH then this will return false.
     *
     * @return True if enabled, false if not
     */

    public boolean isRefreshable()
    {
        if (Define.isset(mSwipeRefresh))
            return (mSwipeRefresh.isEnabled());

        return false;
    }

    //-----------------------------------------
    public void setView(View view)
    {
        // When a wrapper exists, everything under it is replaced by the new view, including a
        // SwipeRefreshLayout create() put there; before create() the view is only stored for
        // wrapping.
        mLayerView = view;
        if(Define.isset(mInnerView))
        {
            mInnerView.removeAllViews();
            mInnerView.addView(view);
        }
        updateSize();

    }
    //-----------------------------------------
    public ViewGroup getView()
    {
        // Returns the wrapper when there is one, since that is what gets moved; otherwise the page
        // view cast to ViewGroup.
        if(Define.isset(mInnerView))
            return mInnerView;

        return (ViewGroup) mLayerView;
    }
    //-----------------------------------------
    public int getType()
    {
        return miType;
    }
    /**
     * Get the current state of the layer
     */

    public int getState()
    {
        return miState;
    }
    /**
     * Set the current state of the layer
     *
     */

    public void setState( int iState )
    {
        // Replaces every state bit at once, including OPEN, HIDE, LOADING and CANCEL.
        miState = iState;
    }

    public void setUuid(String spUuid)
    {
        mszUuid = spUuid;
    }
    //--------------------------------------------
    public void setKeyboardHeight(int iHeight)
    {
        miKeyboardHeight = iHeight;
    }
    //--------------------------------------------
    public void loading(boolean bOn)
    {
        // While this bit is set, hide() cancels and clears the layer instead of sliding it away.
        if(bOn)
            miState |= LAYER_LOADING;
        else
            miState = miState &~LAYER_LOADING;
    }
    //--------------------------------------------
    public void overlay(boolean bOn)
    {
        // Turning on fades mfAlpha from its current value to 1 over 300 ms, invalidating each
        // frame so onDraw() repaints the dim. While LAYER_OVERLAYED is set, setPosition() leaves
        // mfAlpha alone; turning off only clears the bit.
        if(bOn)
        {
            miState |= LAYER_OVERLAYED;
            ValueAnimator animator = ValueAnimator.ofFloat(mfAlpha, 1f);
            animator.setDuration(LAYER_ANIMATION_TIME);
            PagerLayer pSelf = this;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    mfAlpha = (Float) valueAnimator.getAnimatedValue();
                    pSelf.invalidate();
                }
            });
            animator.start();
        }
        else
            miState = miState &~LAYER_OVERLAYED;
    }
    //--------------------------------------------

    public void setParent( ViewGroup aParentView)
    {

        // Call before create() to host the layer somewhere other than the Pager singleton.
        mParentView = aParentView;

    }

    CompositeListener mCompositeListener =null;


    //--------------------------------------------

    public void create()
    {

        // Sizes are read from the parent now; a parent that has not been laid out yet reports 0 by
        // 0.
        mParentSize = new Point();
        mLayerSize = new Point();



        if ( !Define.isset(mParentView))
        {
            mParentView = Pager.getSingleton();
            if((miType & LAYER_TOPMAIN) ==LAYER_TOPMAIN)
            {
                mParentView = Pager.getSingleton().getMainView();
            }
        }

        mParentSize.x = mParentView.getWidth();
        mParentSize.y = mParentView.getHeight();

        mLayerSize.x = mParentView.getWidth();
        mLayerSize.y = mParentView.getHeight();

        // The wrapping below runs only on the first create(); later calls only rebuild the swipe
        // handler, recompute sizes and repair hidden-list membership.
        if(mbCreated==false)
        {
            mbCreated=true;
            // A FrameLayout without a background skips onDraw(); this makes the dim overlay draw.
            setWillNotDraw(false);
            // Children may draw outside their bounds, so the offset wrapper stays visible while
            // partly off its slot.
            this.setClipChildren(false);
            this.setClipToPadding(false);
            
            this.setClickable(true);

            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Refresh layers nest a white frame, then the SwipeRefreshLayout, then the page; the
            // frame becomes the view swiped and moved.
            if((miType & LAYER_CAN_REFRESH) ==LAYER_CAN_REFRESH)
            {
                mInnerView = new FrameLayout(ApplicationSingleton.getMainActivity());
                mInnerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                mInnerView.setBackgroundColor(0xffffffff);

                mSwipeRefresh = new SwipeRefreshLayout(ApplicationSingleton.getMainActivity());

                mSwipeRefresh.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                mSwipeRefresh.setOnRefreshListener(this);
                mSwipeRefresh.setEnabled( true );
                mSwipeRefresh.addView(mLayerView);

                mInnerView.addView(mSwipeRefresh);

                this.addView(mInnerView);

                mSwipeView = mInnerView;
            }
            // Top-main layers wrap the page in a transparent frame and stop the parent clipping,
            // so the moved frame is not cut off, then come to the front of the parent.
            if((miType & LAYER_TOPMAIN) ==LAYER_TOPMAIN)
            {
                mInnerView = new FrameLayout(ApplicationSingleton.getMainActivity());
                mInnerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                mInnerView.addView(mLayerView);
                mInnerView.setClipChildren(false);
                mInnerView.setClipToPadding(false);
                mInnerView.setBackgroundColor(0);

                this.addView(mInnerView);
                mSwipeView = mInnerView;

                mParentView.setClipChildren(false);
                mParentView.setClipToPadding(false);
                this.bringToFront();
            }

            // Fallback when neither branch attached the page: a plain wrapper holds it, but
            // mSwipeView is not set here, so no swipe handler is built unless an earlier branch
            // set it.
            if(!Define.isset(mLayerView.getParent()))
            {
                mInnerView = new FrameLayout(ApplicationSingleton.getMainActivity());
                mInnerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                mInnerView.addView(mLayerView);
                mInnerView.setClipChildren(false);
                mInnerView.setClipToPadding(false);

                this.addView(mInnerView);
            }

            // The layer joins its parent last, after its wrappers are in place.
            mParentView.addView(this);
        }
        final PagerLayer pPagerLayer = this;




        // A new SwipeShow is built and registered on every create() call for LAYER_TOUCH layers
        // that have a swipe view.
        if((miType & PagerLayer.LAYER_TOUCH) ==PagerLayer.LAYER_TOUCH && Define.isset(mSwipeView))
        {

            mSwipeLayer = new SwipeShow(mSwipeView, null,
            new SwipeShow.DismissCallbacks() {
                @Override
                public boolean canDismiss(int orientation) {
                    // Decides whether a drag may start: refused while sliding, for a non-top
                    // layer, and for anything but a horizontal drag on a left or right layer.
                    PagerLayer pLayer = Pager.getSingleton().getTopLayer();

                    if((pPagerLayer.miState & PagerLayer.LAYER_SLIDING) == PagerLayer.LAYER_SLIDING)
                    {
                        return false;
                    }
                    // Layers that are not top-main also refuse horizontal drags when at most one
                    // window is open, and any drag while touch is locked.
                    if((pPagerLayer.miType & PagerLayer.LAYER_TOPMAIN) !=PagerLayer.LAYER_TOPMAIN)
                    {
                        if((orientation==SwipeShow.SWIPE_HORIZONTAL) &&
                                Pager.getSingleton().mWindows.size() <= 1)
                            return false;

                        if(ApplicationSingleton.getSingleton().isLockTouchScreen())
                            return false;

                    }
                    // Only the layer the Pager reports on top may be dragged.
                    if(Define.isset(pLayer) && !pLayer.getUuid().equals(getUuid())) {
                        return false;
                    }

                    // Stops any running animateTo() so the finger alone drives the position.
                    clearAnimation();


                    if(orientation == SwipeShow.SWIPE_HORIZONTAL)
                    {
                        if((miType & LAYER_RIGHT) ==LAYER_RIGHT)
                            return true;
                        if((miType & LAYER_LEFT) ==LAYER_LEFT)
                            return true;
                    }
                    return false;

                }
                private float mfStartX=0f;
                private float mfStartY=0f;


                @Override
                public void onStart(View view)
                {
                    // Remembers where the wrapper was when the drag began; onSwipe() offsets from
                    // this.
                    mfStartX = mPosition.x;
                    mfStartY = mPosition.y;
                }
                @Override
                public void onCancel(View view, float velocity)
                {
                    // A cancelled drag slides the layer back to its open position.
                    show(true);
                }

                @Override
                public void onDismiss(View view, float velocity)
                {
                    // A right layer is dismissed only by a rightward fling (positive velocity) and
                    // a left layer only by a leftward one; the other direction slides it back
                    // open, and other edges close. Velocity per second is divided by 1000: 2000
                    // gives 2, so hide() slides in max(0.25, min(4, 0.5)) * 300 = 150 ms; -2000
                    // for a left layer gives -0.5, clamped to 0.25, so 75 ms.
                    if((miType & LAYER_RIGHT) ==LAYER_RIGHT)
                    {
                        if (velocity > 0)
                        {
                            hide(true,velocity/1000,true);
                            // Records the layer the Pager now reports on top as its current layer.
                            Pager.getSingleton().mpLayerCurrent = Pager.getSingleton().getTopLayer();

                        }
                        else
                            show(true);
                    }
                    else if((miType & LAYER_LEFT) ==LAYER_LEFT)
                    {
                        if (velocity < 0)
                        {
                            hide(true,velocity/1000,true);
                            Pager.getSingleton().mpLayerCurrent = Pager.getSingleton().getTopLayer();

                        }
                        else
                            show(true);
                    }
                    else
                    {
                        close(true);
                    }

                }
                @Override
                public void onSwipe(View view, float fX, float fY)
                {
                    int iHeight = view.getHeight();
                    int iWidth = view.getWidth();
                    float fFractionCovered;
                    int newLeft=0;
                    int newTop=0;

                    // fFractionCovered * iWidth equals fX, so the new left edge is the start
                    // offset plus the horizontal drag.
                    fFractionCovered = fX / iWidth;


                    if((miType & LAYER_RIGHT) ==LAYER_RIGHT)
                    {
                        // For a right layer, dragging past the open edge shifts the start so the
                        // edge stays pinned and a reverse drag moves at once. From start 0, fX -50
                        // gives -50, start becomes 50 and the edge stays at 0; a later fX of +20
                        // then gives 70.
                        newLeft = (int) (mfStartX + fFractionCovered * iWidth);
                        if(newLeft < 0)
                            mfStartX = mfStartX -newLeft;

                        // The left edge never goes below layer width minus view width, the fully
                        // open spot when both match the parent.
                        newLeft = Math.max(getWidth() - iWidth,newLeft);
                    }
                    if((miType & LAYER_LEFT) ==LAYER_LEFT)
                    {
                        // Mirror case for a left layer: dragging past 0 shifts the start and the
                        // edge is clamped to 0 or less.
                        newLeft = (int) (mfStartX + fFractionCovered * iWidth);
                        if(newLeft > 0)
                            mfStartX = mfStartX -newLeft;
                        newLeft = Math.min(0,newLeft);
                    }

                    // Vertical position is always reset to 0 while dragging.
                    setPosition(newLeft,newTop);
                }
                @Override
                public void onEnd(View view)
                {

                }
            });

            mCompositeListener.registerListener(mSwipeLayer);
        }

        // Removing before adding keeps a hidden or closed layer in the hidden list exactly once,
        // at the end.
        updateSize();
        if((miState & PagerLayer.LAYER_HIDE) ==PagerLayer.LAYER_HIDE)
        {
            Pager.getSingleton().mHiddenWindows.remove(this);
            Pager.getSingleton().mHiddenWindows.add(this);
        }
        if((miState & PagerLayer.LAYER_CLOSE) ==PagerLayer.LAYER_CLOSE)
        {
            Pager.getSingleton().mHiddenWindows.remove(this);
            Pager.getSingleton().mHiddenWindows.add(this);
        }

    }
    //--------------------------------------------
    @Override
    public void onRefresh()
    {
        // The spinner stops and the Pager refreshes this layer only after a 300 ms delay.
        final PagerLayer pSelf = this;
        DoTimeoutManager.getInstance().timeOut(PagerLayer.LAYER_ANIMATION_TIME,  new Runnable() {
            @Override
            public void run() {

                // Refresh complete
                mSwipeRefresh.setRefreshing(false);
                Pager.getSingleton().refresh(pSelf);
            }
        });
    }
    //--------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a swipe handler, a finger lift that was not a swipe and lands outside the content
        // hides a top-main layer, unless it is loading. Each later getHitRect overwrites the
        // rectangle, so mSwipeView's bounds win when it exists.
        if (Define.isset(mSwipeLayer)) {
            if(event.getActionMasked() == MotionEvent.ACTION_UP) {
                if(!mSwipeLayer.isSwiping())
                {
                    Rect mRect = new Rect();
                    this.getHitRect(mRect);
                    if(Define.isset(this.mSwipeRefresh))
                    {
                        mSwipeRefresh.getHitRect(mRect);
                    }
                    if(Define.isset(mSwipeView))
                    {
                        mSwipeView.getHitRect(mRect);
                    }
                    if(!mRect.contains((int) event.getX(), (int) event.getY()))
                    {
                        if(((miState & PagerLayer.LAYER_LOADING) == PagerLayer.LAYER_LOADING) == false &&
                                    ((miType & PagerLayer.LAYER_TOPMAIN) == PagerLayer.LAYER_TOPMAIN))
                        {
                            this.hide(true);
                            return true;
                        }
                    }

                }
            }

            // Every other event goes to the swipe handler; returning true means the layer consumes
            // all touches that reach it.
            mSwipeLayer.onTouch(mSwipeView, event);
        }

        return true;
    }
    //--------------------------------------------
    //--------------------------------------------
    /**
     * Posts the touch position as scroll events and hands the event to the
     * swipe handler, which takes the event over while swiping.
     * @param event - Touch Event
     *
     */
   @Override
   public boolean onInterceptTouchEvent(MotionEvent event)
   {
       // The FrameLayout default decides first; otherwise down, move and up are posted with raw
       // screen coordinates and the page's vertical scroll, before the swipe handler sees the
       // event.
       boolean bSuccess = super.onInterceptTouchEvent(event);

           if ( bSuccess == true )
               return true;
       switch (event.getActionMasked())
       {
           case MotionEvent.ACTION_DOWN:
               EventBus.getDefault().post(new PagerEvent(this,LAYER_SCROLL_TOUCH_DOWN,
                       (int)event.getRawX(),(int)event.getRawY(),mLayerView.getScrollY()) );
               break;
           case MotionEvent.ACTION_MOVE:
               EventBus.getDefault().post(new PagerEvent(this,PagerLayer.LAYER_SCROLL,
                       (int)event.getRawX(),(int)event.getRawY(),mLayerView.getScrollY()) );
               break;
           case MotionEvent.ACTION_UP:
               EventBus.getDefault().post(new PagerEvent(this,PagerLayer.LAYER_SCROLL_TOUCH_UP,
                       (int)event.getRawX(),(int)event.getRawY(),mLayerView.getScrollY()) );
               break;
       }

       if (Define.isset(mSwipeLayer)) {
           mSwipeLayer.onTouch(mSwipeView, event);

           // Once the handler reports a swipe, the gesture is intercepted so the page's children
           // stop receiving it.
           if (mSwipeLayer.isSwiping() )
            return true;
       }

       return false;

   }
    //--------------------------------------------
    int getLayerWidth()
    {
        return mLayerSize.x;
    }
    //--------------------------------------------
    int getLayerHeight()
    {
        return mLayerSize.y;
    }
    //--------------------------------------------
    void updateSize()
    {
        // Does nothing until a parent is known; once called, it needs the mLayerSize point made in
        // create().
        if ( Define.isset ( mParentView ) == false)
            return;

        mParentSize = new Point();
        mParentSize.x = mParentView.getWidth();
        mParentSize.y = mParentView.getHeight();

        mLayerSize.x = mParentView.getWidth();
        mLayerSize.y = mParentView.getHeight();
        // A layer fitted by its page keeps that size; the layer itself still spans the parent.
        if (miFitWidth > 0)
            mLayerSize.x = miFitWidth;
        if (miFitHeight > 0)
            mLayerSize.y = miFitHeight;
            {

            // For top-main layers, a visible frame starting exactly at the status bar height means
            // the bar takes space, so a bottom layer opens below it. With a 63 px bar and frame
            // top 63, the open y is 63; with frame top 0 it is 0.
            int iStatusUsedHeight=0;
            if((miType & LAYER_TOPMAIN) ==LAYER_TOPMAIN) {
                Rect rectgle = new Rect();
                Window window = ApplicationSingleton.getMainActivity().getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                int iMarginTop = SystemUtil.getStatusBarHeight();
                if(rectgle.top == iMarginTop)
                    iStatusUsedHeight = iMarginTop;

            }


            // Places the 45 dp close button: for a bottom layer 50 dp from the left at the top,
            // for a left layer at the layer's right edge 50 dp down.
            if((miType & LAYER_HOOK_BUTTON) ==LAYER_HOOK_BUTTON)
            {
                if((miType & LAYER_BOTTOM) ==LAYER_BOTTOM)
                {
                    miCloseSize = SystemUtil.dp2px(45);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(miCloseSize, miCloseSize);
                    params.topMargin = 0;
                    params.leftMargin = SystemUtil.dp2px(50);
                    mCloseButton.setLayoutParams(params);
                }
                if((miType & LAYER_LEFT) ==LAYER_LEFT)
                {
                    miCloseSize = SystemUtil.dp2px(45);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(miCloseSize, miCloseSize);
                    params.topMargin = SystemUtil.dp2px(50);
                    params.leftMargin = mLayerSize.x;
                    mCloseButton.setLayoutParams(params);
                }


            }

            // For refresh layers, the refresh layout and wrapper take the parent width; the
            // general sizing just below then sets them again.
            if((miType & LAYER_CAN_REFRESH) ==LAYER_CAN_REFRESH) {
                FrameLayout.LayoutParams params;
                params = new FrameLayout.LayoutParams(mParentSize.x, FrameLayout.LayoutParams.MATCH_PARENT);
                if (Define.isset(mSwipeRefresh))
                    mSwipeRefresh.setLayoutParams(params);
                if (Define.isset(mInnerView))
                    mInnerView.setLayoutParams(params);
            }
            // The wrapper gets the layer size, using the fitted height only when one was set; the
            // layer itself spans the parent width and full height.
            FrameLayout.LayoutParams params;
            params = new FrameLayout.LayoutParams(mParentSize.x, FrameLayout.LayoutParams.MATCH_PARENT);
            if(Define.isset(mSwipeRefresh))
                mSwipeRefresh.setLayoutParams(params);
            if(Define.isset(mInnerView))
            {
                params = new FrameLayout.LayoutParams(mLayerSize.x, miFitHeight > 0 ? mLayerSize.y : FrameLayout.LayoutParams.MATCH_PARENT);
                mInnerView.setLayoutParams(params);
            }
            this.setLayoutParams(new FrameLayout.LayoutParams(mParentSize.x, FrameLayout.LayoutParams.MATCH_PARENT));

            // Targets per edge, e.g. a right layer in a 1080 px parent with fitted width 800 rests
            // at x 1080 when hidden or closed and opens at 280; a left layer rests at -800 and
            // opens at 0. Top layers keep their previous targets, (0,0) after init().
            if((miType & LAYER_TOP) !=LAYER_TOP)
            {
                if((miType & LAYER_BOTTOM) ==LAYER_BOTTOM)
                {
                    mPosClose.x = 0;
                    mPosClose.y = mParentSize.y;
                    mPosHide.x = 0;
                    mPosHide.y = mParentSize.y;
                    mPosOpen.x = 0;
                    mPosOpen.y = iStatusUsedHeight;
                }
                else if ((miType & LAYER_RIGHT) ==LAYER_RIGHT)
                {
                    mPosClose.x = mParentSize.x;
                    mPosClose.y = 0;
                    mPosHide.x = mParentSize.x;
                    mPosHide.y = 0;
                    mPosOpen.x = mParentSize.x - mLayerSize.x;
                    mPosOpen.y = 0;
                }
                else if ((miType & LAYER_LEFT) ==LAYER_LEFT)
                {
                    mPosClose.x = -mLayerSize.x;
                    mPosClose.y = 0;
                    mPosHide.x = -mLayerSize.x;
                    mPosHide.y = 0;
                    mPosOpen.x = 0;
                    mPosOpen.y = 0;
                }
            }
            // Re-applies the target for the current state after a resize; if several state bits
            // are set, OPEN is applied last and wins.
            if((miState & PagerLayer.LAYER_HIDE) ==PagerLayer.LAYER_HIDE)
            {
                setPosition(mPosHide.x,mPosHide.y);
            }
            if((miState & PagerLayer.LAYER_CLOSE) ==PagerLayer.LAYER_CLOSE)
            {
                setPosition(mPosClose.x,mPosClose.y);
            }
            if((miState & PagerLayer.LAYER_OPEN) ==PagerLayer.LAYER_OPEN)
            {
                setPosition(mPosOpen.x,mPosOpen.y);
            }


            if(Define.isset(mSwipeRefresh))
            {
                // This is based on MAX_SWIPE_DISTANCE_FACTOR * total height of view. It works well
                // because as it grows, the distance also grows . It needs to be capped on tablets
                // otherwise it triggers on the whole page.

                final DisplayMetrics metrics = getResources().getDisplayMetrics();


                // Example: a 1000 px parent at density 3 gives min(600, 600) = 600 px; a 2000 px
                // tablet parent at density 2 gives min(1200, 400) = 400 px, so the cap stops the
                // trigger spanning most of the page.
                final float scrollDistance =
                        Math.min(mParentSize.y * MAX_SWIPE_DISTANCE_FACTOR,
                                refreshTriggerDistance * metrics.density);

                mSwipeRefresh.setDistanceToTriggerSync((int) scrollDistance);
            }

        }

    }
    //--------------------------------------------
    void setWidth(int iWidth)
    {
        // Only LAYER_FIT_WIDTH layers honour a page width; updateSize() then recomputes the open
        // target and rebuilds the wrapper size from the stored value.
        if((miType & LAYER_FIT_WIDTH) !=LAYER_FIT_WIDTH)
            return;

        FrameLayout.LayoutParams params;
        params = new FrameLayout.LayoutParams(iWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        if(Define.isset(mInnerView))
            mInnerView.setLayoutParams(params);

        miFitWidth = iWidth;
        this.updateSize();
    }
    //--------------------------------------------
    void setHeight(int iHeight)
    {
        // Only LAYER_FIT_HEIGHT layers honour a page height; updateSize() then gives the wrapper
        // the layer width and this height.
        if((miType & LAYER_FIT_HEIGHT) !=LAYER_FIT_HEIGHT)
            return;

        FrameLayout.LayoutParams params;
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, iHeight );
        if(Define.isset(mInnerView))
            mInnerView.setLayoutParams(params);

        miFitHeight = iHeight;
        this.updateSize();
    }
    //--------------------------------------------
    /**
     * Sets the position of the layer directly, relative to the parent object (from top/left)
     *
     * @param x - X Position
     * @param y - Y Position
     *
     */
    public void setPosition(int x, int y )
    {

        // Records the offset, derives the dim from it unless an overlay fade holds it, and moves
        // the wrapper through its margins.
        mPosition.x=x;
        mPosition.y=y;

        int iParentWidth=mParentView.getWidth();
        int iParentHeight =mParentView.getHeight();

        // Dim follows how far the page covers the parent: a right layer at x 280 in a 1080 px
        // parent gives 800/1080, about 0.74, and at x 1080 gives 0; a left layer at x -800 gives
        // 280/1080, about 0.26, and at 0 gives 1. Bottom layers use y and the height the same way.
        if((miState & PagerLayer.LAYER_OVERLAYED) != PagerLayer.LAYER_OVERLAYED)
        {
            if((miType & LAYER_RIGHT) ==LAYER_RIGHT)
            {
                mfAlpha = (float)Math.abs(iParentWidth - x) / (float) iParentWidth;
            }
            if((miType & LAYER_LEFT) ==LAYER_LEFT)
            {
                mfAlpha = (float) (iParentWidth - Math.abs(x)) / (float) iParentWidth;
            }
            if((miType & LAYER_BOTTOM) ==LAYER_BOTTOM)
            {
                mfAlpha = (float)Math.abs(iParentHeight - y) / (float) iParentHeight;
            }
        }
        if (Define.isset(mInnerView))
        {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mInnerView.getLayoutParams();
            if (Define.isset(layoutParams))
            {
                // Margins on the existing params are changed and the params set again so the
                // wrapper is laid out at its new offset.
                layoutParams.leftMargin = x;
                layoutParams.topMargin = y;
                mInnerView.setLayoutParams(layoutParams);
            }
        }


    }


    //--------------------------------------------
    public Promise animateTo(int x, int y) {
        return animateTo(x, y,LAYER_ANIMATION_TIME);
    }
    /**
     * The Animation only serves as a clock: each frame interpolates from the start offset captured
     * here to the target and calls setPosition(), ignoring the Transformation. From x 1080 to 280,
     * an interpolated time of 0.5 gives 680. The promise resolves with an empty string when the
     * animation ends.
     */
    public Promise animateTo(int x, int y, int iDuration) {
        final DeferredObject<String, Exception, Integer> cDeferred = new DeferredObject<>();
        final Point ptStart = new Point(mPosition);

        // Stops any animation already running on the layer so two slides do not both drive
        // setPosition().
        this.clearAnimation();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                final int newY = (int) (ptStart.y + (y - ptStart.y) * interpolatedTime);
                final int newX = (int) (ptStart.x + (x - ptStart.x) * interpolatedTime);
                PagerLayer.this.setPosition(newX,newY);

            }
        };
        animation.setDuration(iDuration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cDeferred.resolve("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.startAnimation(animation);
        return cDeferred.promise();
    }

    //-----------------------------------------
    /**
     * Executes the show command to bring the layer into the visible space, meaning if it was hidden and now we show
     * it, it will be visible
     */
    public void show(boolean bAnimate)
    {
        // Shows with a velocity of 1, which show() does not otherwise use.
        show(bAnimate,1.f );
    }
    public void show(boolean bAnimate, float fVelocity)
    {
        final float fV = fVelocity;
        final PagerLayer pSelf = this;

        // All state and view changes run through runOnUiThread, which runs at once on the UI
        // thread and is queued from other threads.
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {public void run() {
            Define.nonil(fV,(float)1.0);

            // A cancelled layer is cleared instead of shown.
            if((miState & PagerLayer.LAYER_CANCEL) == PagerLayer.LAYER_CANCEL)
            {
                // this happens on a cancel
                PagerLayer.this.clear();
                return;
            }

            // Marks the layer open, moves it to the top of its Pager list by removing then pushing
            // it, and drops it from the hidden list.
            miState = miState & ~LAYER_CLOSE;
            miState = miState & ~LAYER_HIDE;
            miState |= LAYER_OPEN;
            Pager.getSingleton().getList(pSelf).remove(pSelf);
            Pager.getSingleton().getList(pSelf).push(pSelf);
            Pager.getSingleton().mHiddenWindows.remove(pSelf);
            // Make sure layer is fully VISIBLE
            PagerLayer.this.setVisibility(View.VISIBLE);
            PagerLayer.this.bringToFront();

            // The open event is posted before any movement.
            EventBus.getDefault().post(new PagerEvent(pSelf, PagerLayer.LAYER_OPEN));
            // Animated shows set LAYER_SLIDING, wait 500 ms (300 plus 200), then slide to the open
            // target; sliding and overlay are cleared when the slide ends. Until then, drags are
            // refused.
            if (bAnimate == true) {
                miState |= LAYER_SLIDING;
                DoTimeoutManager.getInstance().timeOut(PagerLayer.LAYER_ANIMATION_TIME + 200, new Runnable() {
                    @Override
                    public void run() {
                        animateTo(mPosOpen.x, mPosOpen.y).done(new DoneCallback<String>() {
                            @Override
                            public void onDone(String result) {
                                miState = miState & ~LAYER_SLIDING;
                                overlay(false);
                            }
                        });
                    }
                });

            } else {
                setPosition(mPosOpen.x, mPosOpen.y);
                overlay(false);
            }
        }
        });

    }

    //--------------------------------------------
    /**
     * Executes the close command, meaning that the page will get
     * removed from the screen - this will update the mHiddenWindows
     * array.
     */
    public void close(boolean bAnimate)
    {
        // Runs on the UI thread; a cancelled layer is cleared instead of closed.
        final PagerLayer pSelf = this;
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {public void run() {
            if((miState & PagerLayer.LAYER_CANCEL) == PagerLayer.LAYER_CANCEL)
            {
                PagerLayer.this.clear();
                return;
            }

            // A closed layer leaves its Pager list and is pushed onto the hidden list, the main
            // overlay is hidden, and the close event is posted before the state and position
            // change.
            Pager.getSingleton().getList(pSelf).remove(pSelf);
            Pager.getSingleton().mHiddenWindows.push(pSelf);
            Pager.getSingleton().hideMainOverlay();
            EventBus.getDefault().post(new PagerEvent(pSelf, PagerLayer.LAYER_CLOSE));
             miState = miState & ~LAYER_OPEN;
             miState = miState & ~LAYER_HIDE;

            miState |= LAYER_CLOSE;
            // Animated closes hold LAYER_SLIDING until the slide to the close target ends; the
            // layer stays visible.
            if (bAnimate == true) {
                miState |= LAYER_SLIDING;
                PagerLayer.this.animateTo(mPosClose.x, mPosClose.y).done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String result) {
                        miState = miState & ~LAYER_SLIDING;
                    }
                });
            } else
                setPosition(mPosClose.x, mPosClose.y);

        }
        });
    }

    //--------------------------------------------
    /**
     * Executes the hide command, meaning that the page will get
     * removed from the screen - this will update the mHiddenWindows
     * array.
     */
    public void hide(boolean bAnimate )
    {
        // Hides at velocity 1 (a 300 ms slide) and asks for removal afterwards.
        hide(bAnimate,1,true);
    }
    //--------------------------------------------
    public void hide(boolean bAnimate ,float fVelocity,final boolean bDelete)
    {
        // Duration is 300 ms times 1/velocity, clamped to 0.25 through 4: velocity 1 gives 300 ms,
        // 2 gives 150, 10 gives 75, and 0.1 gives 1200.
        final int speed = (int)(Math.max( 0.25f,Math.min(4f,1/fVelocity)) * PagerLayer.LAYER_ANIMATION_TIME);
        final PagerLayer pSelf = this;

        final float fV = fVelocity;

        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {public void run() {
            Define.nonil(fV,(float)1.0);

            // Reset first so the delayed removal only clears the layer if this hide requests it
            // again.
            PagerLayer.this.mbClear = false;
        Pager.getSingleton().hideMainOverlay();

        // A layer still loading is cancelled and cleared at once, and the Pager's loading fields
        // are reset; nothing slides and no hide event is posted.
        if((miState & PagerLayer.LAYER_LOADING) == PagerLayer.LAYER_LOADING)
        {
            PagerLayer.this.cancel();
            PagerLayer.this.clear();
            Pager.getSingleton().mbLoading = false;
            Pager.getSingleton().mpLayerLoading=null;
            return;
        }

         // Marks the layer hidden and removes it from both its Pager list and the hidden list;
         // non-deleting hides put it back later.
         miState = miState & ~LAYER_OPEN;
         miState = miState & ~LAYER_CLOSE;
         miState |= LAYER_HIDE;
        Pager.getSingleton().getList(pSelf).remove(pSelf);

        Pager.getSingleton().mHiddenWindows.remove(pSelf);
            // After an animated slide, a deletable layer is flagged for removal; a kept one goes
            // back to the end of the hidden list and turns invisible.
            if (bAnimate) {
                miState |= LAYER_SLIDING;
                PagerLayer.this.animateTo(mPosHide.x, mPosHide.y, speed).done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String result) {
                        miState = miState & ~LAYER_SLIDING;
                        PagerLayer.this.overlay(false);
                        if ((PagerLayer.this.getType() & LAYER_DONT_REMOVE)
                                != LAYER_DONT_REMOVE && bDelete == true)
                        {
                            PagerLayer.this.mbClear = true;
                        }
                        else
                        {
                            Pager.getSingleton().mHiddenWindows.remove(pSelf);
                            Pager.getSingleton().mHiddenWindows.add(pSelf);
                            PagerLayer.this.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            } else {

                // Without animation, the layer jumps to the hide target and turns invisible at
                // once, then is flagged for removal if deletable.
                setPosition(mPosHide.x, mPosHide.y);
                PagerLayer.this.setVisibility(View.INVISIBLE);
                if ((PagerLayer.this.getType() & LAYER_DONT_REMOVE)
                        != LAYER_DONT_REMOVE && bDelete == true)
                {
                    PagerLayer.this.mbClear = true;
                }

            }

             
            // In the cancel state the layer is flagged for removal and the method returns, so no
            // hide event is posted and no removal timer is set here.
            if ( (miState & PagerLayer.LAYER_CANCEL) == PagerLayer.LAYER_CANCEL )
        {
            // this happens on a cancel
            // this implements a soft clear
            mbClear = true;
            return;
        }
        else
        {
            EventBus.getDefault().post(new PagerEvent(pSelf, PagerLayer.LAYER_HIDE));
        }

        // Deferred removal fires 200 ms after the slide's time (500 ms at velocity 1). It clears
        // the layer only if mbClear is true by then, which means a delete was requested and, when
        // animating, the slide has already finished.
        DoTimeoutManager.getInstance().timeOut("layer_hide"+mszUuid,speed + 200,  new Runnable() {
            @Override
            public void run() {
                if(mbClear)
                    PagerLayer.this.clear();
            }
        });
        }
        });

    }

    /**
     * Cancels loading
     */

    void cancel()
    {
        // Only sets the bit; show() and close() act on it later, and clear() removes it again.
        miState |= LAYER_CANCEL;
    }
    //--------------------------------------------

    public void javaTrigger(String szFunction)
    {
        // Calls a function in the layer's WebHtml through the application singleton; missing
        // parameters are passed as null.
        ApplicationSingleton.getSingleton().javaTriggerCall((WebHtml)getUserData(), szFunction, null, null);
    }
    public void javaTrigger(String szFunction, String szParam1)
    {
        ApplicationSingleton.getSingleton().javaTriggerCall((WebHtml)getUserData(), szFunction, szParam1, null);
    }
    public void javaTrigger(String szFunction, String szParam1, String szParam2)
    {
        ApplicationSingleton.getSingleton().javaTriggerCall((WebHtml)getUserData(), szFunction, szParam1, szParam2);
    }
    public void javaTrigger(String szFunction, String szParam1, String szParam2, String szParam3)
    {
        ApplicationSingleton.getSingleton().javaTriggerCall((WebHtml)getUserData(), szFunction, szParam1, szParam2, szParam3);
    }
    public Promise load(final String szUrl)
    {
        // Loads without forcing.
        return load(szUrl,false);
    }
    public Promise load(final String szUrl,final boolean bForce)
    {

        // The loading event is posted at once; the rest runs on the UI thread, marking the layer
        // loading, binding its WebHtml to the Pager's interface and this id, and storing the
        // normalised address before loading.
        final DeferredObject<String, String, Integer> pDeferred = new DeferredObject<>();

        EventBus.getDefault().post(new PagerEvent(this, PagerLayer.LAYER_LOADING));

        final PagerLayer pSelf = this;

        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() { public void run( ) {
            WebHtml pHtml = (WebHtml) pSelf.getUserData();
            miState |= LAYER_LOADING;
            pHtml.setInterface(Pager.getSingleton().mInterface);
            pHtml.setUuid(pSelf.getUuid());
            String szNormalisedUrl = Pager.getSingleton().normaliseUrl(szUrl);
            pSelf.setUrl(szNormalisedUrl);
            pHtml.load(szNormalisedUrl,bForce ).
                    done(new DoneCallback<String>() {
                        @Override
                        public void onDone(String result) {
                            // On success, the layer resizes, leaves the loading state, shows
                            // itself unless it is LAYER_PRE_LOADING, posts OK then WEB_LOADED, and
                            // resolves with the page result.
                            pSelf.updateSize();
                            miState = miState & ~LAYER_LOADING;
                            if ((miType & LAYER_PRE_LOADING) != LAYER_PRE_LOADING) {
                                pSelf.show(true);
                            }
                            EventBus.getDefault().post(new PagerEvent(pSelf,PagerLayer.LAYER_OK));
                            EventBus.getDefault().post(new PagerEvent(pSelf,PagerLayer.LAYER_WEB_LOADED));
                            pDeferred.resolve(result);
                        }
                    }).fail(new FailCallback<String>() {
                        @Override
                        public void onFail(String result) {
                            // The failure path posts ERROR and rejects without clearing
                            // LAYER_LOADING, so a later hide() takes its cancel-and-clear branch.
                            EventBus.getDefault().post(new PagerEvent(pSelf,PagerLayer.LAYER_ERROR));
                            pDeferred.reject(result);
                        }
                    });

        }
        });

        return pDeferred.promise();
    }
    /**
     * Touch handler for a toggle button: on finger lift, an open page closes if it has
     * LAYER_CAN_CLOSE or hides otherwise, and any other page shows. It consumes every event.
     */
    public class ButtonCoordinator implements View.OnTouchListener
    {
        PagerLayer mpPage=null;
        public ButtonCoordinator(PagerLayer mpPage) {
            super();
            this.mpPage = mpPage;
        }
        public boolean onTouch(View v, MotionEvent event)
        {
            if(event.getActionMasked() == MotionEvent.ACTION_UP) {
                boolean bOpen = (mpPage.getState() & PagerLayer.LAYER_OPEN) == PagerLayer.LAYER_OPEN;

                if (bOpen) {
                    if ((mpPage.getType() & PagerLayer.LAYER_CAN_CLOSE) == PagerLayer.LAYER_CAN_CLOSE)
                        mpPage.close(true);
                    else
                        mpPage.hide(true);
                } else
                    mpPage.show(true);

            }

            return true;
        }



    }


    /**
     * Tests a screen-coordinate point against the page view and then the close button; the edges
     * use strict inequalities, so points on a border count as outside.
     */
    public boolean isPointInside(float fX, float fY) {

        int[] loc = new int[2];

            mLayerView.getLocationOnScreen(loc);

            int x = loc[0];
            int y = loc[1];
            if (fX > x && fX < x + mLayerView.getWidth() && fY > y && fY < y + mLayerView.getHeight())
                return true;

            mCloseButton.getLocationOnScreen(loc);

            x = loc[0];
            y = loc[1];
            if (fX > x && fX < x + mCloseButton.getWidth() && fY > y && fY < y + mCloseButton.getHeight())
                return true;

        return false;
    }
    //--------------------------------------------------------------

    /**
     * Checks an element, given in dp, against the vertical region
     * currently scrolled into view.
     *
     * @param top Position compared with the bottom of the visible region.
     * @param bottom Position compared with the top of the visible region.
     */
    boolean isElementVisible( int left, int top, int width, int bottom)
    {
        // the visible region is between tops and bottom.
        int viewTop = mLayerView.getScrollY();
        // The viewport runs from the page's vertical scroll down by the layer's height, in pixels.
        int viewBotom = viewTop + this.getHeight();

        final int topPx = SystemUtil.dp2px( top);
        final int bottomPx = SystemUtil.dp2px( bottom);

        // Visible when the element's bottom is not above the viewport top and its top is not below
        // the viewport bottom; left and width take no part. With scroll 1000, layer height 1920
        // and density 3, top 300 dp and bottom 350 dp give 900 and 1050 px, so the result is true.
        return (bottomPx < viewTop)
                ? false
                : topPx <= viewBotom;
    }


    @Override
    public void onDraw(Canvas canvas)
    {
        // A ViewGroup draws its children after onDraw(), so this dim lies under the page and over
        // whatever the parent shows beneath. Full dim gives alpha 160 of 255.
        super.onDraw(canvas);

        // A zero-sized canvas is skipped.
        if( canvas.getWidth() ==0 || canvas.getHeight()==0)
            return;

        Bitmap b = Bitmap.createBitmap( canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888 );
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(miOverlayColor);
        paint.setAlpha((int) ( 160*mfAlpha ));
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

    }


    /**
     * Holds touch listeners in order; onTouch() asks each in turn and stops at the first that
     * consumes the event, and registerFirstListener() puts a listener ahead of the rest.
     */
    class CompositeListener implements OnTouchListener {
        private Deque<OnTouchListener> registeredListeners = new ArrayDeque<>();
        public CompositeListener(PagerLayer pPagerLayer) {
            mOwner =pPagerLayer;
        }
        PagerLayer mOwner;

        public void registerFirstListener(
                OnTouchListener onTouchListener) {
            registeredListeners.addFirst(onTouchListener);
            init();
        }
        public void registerListener(OnTouchListener onTouchListener) {
            registeredListeners.add(onTouchListener);
            init();
        }

        public void unRegisterListener(OnTouchListener onTouchListener) {
            registeredListeners.remove(onTouchListener);
        }

        public void init()
        {

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            for (OnTouchListener onTouchListener : registeredListeners) {

                if (onTouchListener.onTouch(v, event))
                    return true;
            }
            return false;
        }
    }

}
