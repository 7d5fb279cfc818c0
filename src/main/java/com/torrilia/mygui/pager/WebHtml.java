package com.torrilia.mygui.pager;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.DoTimeoutManager;
import com.torrilia.mygui.JavaScriptInterfaceBase;
import com.torrilia.mygui.NestedScrollWebView;
import com.torrilia.mygui.R;
import com.torrilia.mygui.SystemUtil;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

/**
 * Compagnon de base.
 */
public class WebHtml extends WebControl implements View.OnTouchListener {
	GestureDetector mGesture;
	String 					mszLoadedUrl;
	private NestedScrollWebView	 	mControl = null;
	boolean	 				mbLoadingFinish = false;
	boolean	 				mbReady = false;
	boolean	 				mbRedirect = false;
	boolean	 				mbResolved = false;
	boolean	 				mbLoading = false;
	boolean                 mbStarted = false;
	String 					mszUuid;
	boolean                 mbIndexed = false;
	public boolean          mbFullWidth = true;
	AtomicInteger           miQueryId;

	public JavaScriptInterfaceBase mJavaInterface;

	/**
	 * Constructeur vide.
	 */
	public WebHtml(){
		super.init();
		mJavaInterface = null;
		miQueryId = new AtomicInteger();
		mszUuid = UUID.randomUUID().toString();
	}

	/**
	 * Initialisation lors que le contrôle est généré par le <include>.
	 * @param control WebView.
	 */
	public WebHtml(View control){
		super.init();
		init(control);
		mJavaInterface = null;
		miQueryId = new AtomicInteger();
		mszUuid = UUID.randomUUID().toString();
	}

	/**
	 * Retourner le contrôle WebVeiw.
	 */
	public WebView getControl(){
		return mControl;
	}

	/**
	 * La désactivation se fait lors du onTouch.
	 * On ne donne pas d'action.
	 * @param enable True l'active.
	 */
	@Override
	public void enableNested(boolean enable) {
		mControl.enableNested(true);
	}

	@Override
	public boolean create(){
		mControl = new NestedScrollWebView(ApplicationSingleton.getMainActivity());
		FrameLayout.LayoutParams lpParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mControl.setLayoutParams(lpParams);
		init(mControl);

		return true;
	}

	/**
	 * Par défaut TRUE.
	 * @param bullVisible true ou false.
	 */
	public void setFullWidth(boolean bullVisible){
		mbFullWidth = bullVisible;
	}

	/**
	 * Changer l'UUID;
	 * @param szUuid UUID.
	 */
	public void setUuid(String szUuid){
		mszUuid = szUuid;
	}

	/**
	 * Détruire le contrôle proprement.
	 */
	public void clear(){
		mControl.clearHistory();
		mControl.loadUrl("about:blank");
		mControl.onPause();
		mControl.removeAllViews();
		mControl.destroyDrawingCache();
		mControl.destroy();
		mControl = null;
	}

	/**
	 * Enlève le scroll vertical via une animation.
	 */
	public void scrollTop(){
		ObjectAnimator anim = ObjectAnimator.ofInt(mControl, "scrollY", mControl.getScrollY(), 0);
		anim.setDuration(400L);
		anim.start();
	}

	/**
	 * Initialisation.
	 * @param control
	 */
	@Override
	public void init(View control) {
 		mControl = (NestedScrollWebView)control;

		if (ApplicationSingleton.isDebugBuild()){
			NestedScrollWebView.setWebContentsDebuggingEnabled(true);
		} else {
			NestedScrollWebView.setWebContentsDebuggingEnabled(false);
		}

		mControl.setClipChildren(false);
		mControl.setClipToPadding(false);
		mControl.setBackgroundColor(Color.WHITE);
		mControl.getSettings().setDatabaseEnabled(true);
		mControl.getSettings().setDomStorageEnabled(true);
		mControl.getSettings().setJavaScriptEnabled(true);
		mControl.getSettings().setSupportZoom(false);

		mControl.getSettings().setUseWideViewPort(false);
		mControl.setFocusable(true);
		mControl.setFocusableInTouchMode(true);
		mControl.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
		mControl.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
 		mControl.setWebViewClient(new Callback());

		mControl.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress > 0)
					mbStarted = true;
			}
		});

		mGesture = new GestureDetector(ApplicationSingleton.getContext(), new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				scrollTop();

				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				super.onLongPress(e);
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});

		mControl.getSettings().setJavaScriptEnabled(true);
		mControl.addJavascriptInterface(new PageInterface(ApplicationSingleton.getContext(), this), "PageObject");

		// Empêche d'aller dans (x) sens avec le périphérique haptique.
		mControl.setOnTouchListener(this);
	}

	/**
	 * Interface exposable en javascript.
	 */
	public class PageInterface {
		public Context mContext;
		public WebHtml mOwner;

		public PageInterface(Context c, WebHtml owner) {
			mContext = c;
			mOwner = owner;
		}

		@JavascriptInterface
		public String getUuid(){
			return mOwner.mszUuid;
		}
	}

	public void setLoading(){
		showProgress();
	}

	public void endLoading(){
		DoTimeoutManager.getInstance().timeOut("end_loading", 500, new Runnable() {
			@Override
			public void run() {
				hideProgress();
			}
		});
	}


	private float 	 	mStartY;
	boolean 	mbLocked = false;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mGesture.onTouchEvent(event))
			return true;

		if (ApplicationSingleton.getSingleton().isLockTouchScreen() && !mbLocked){
			mbLocked = true;
			mStartY = event.getY();
		}

		if (event.getAction() == MotionEvent.ACTION_UP && mbLocked){
			ApplicationSingleton.getSingleton().unLockTouchScreen();
			mbLocked = false;
		}

		if (mbLocked)
			event.setLocation(event.getX(), mStartY);

		return false;
	}

	/**
	 * Intercepteur de javascript.
	 *
	 * @param oCommand commande à capturer.
	 */
	public void setInterface(JavaScriptInterfaceBase oCommand){
		mJavaInterface = oCommand;
		mControl.getSettings().setJavaScriptEnabled(true);
		mControl.addJavascriptInterface(mJavaInterface, "AndroidObject");
	}

	/**
	 * Callback qui permet de naviguer dans les pages.
	 */
	private class Callback extends WebViewClient  {
		public String mszCurrentLoading;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String szUrl) {
			if (!mbLoadingFinish)
				mbRedirect = true;

			mszCurrentLoading = szUrl;
			mbLoadingFinish = mbReady = false;
			mControl.loadUrl(szUrl);

			return true;
		}

		/**
		 * Lorsque la page commence a etre recuperee.
		 *
		 * @param view    view.
		 * @param url     url utilise.
		 * @param favicon image favicon.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mszCurrentLoading = url;
			mbLoadingFinish = mbReady = false;
			mszUrl = url;
			mszLoadedUrl = url;
			mbResolved = false;
			if (!mbLoading){
				// A navigation the page started itself: its onPageFinished counts it off.
				mLoadCount.incrementAndGet();
				miProgressType = PROGRESS_BIG;
				mbLoading = true;
				mbResolved = false;
				mbLoadingFinish = false;
				mbReady = false;
				mbRedirect = false;
				mbStarted  = false;
			}
		}


		@Override
		public void onPageFinished(WebView view, String url) {
			if (!mbRedirect)
				mbLoadingFinish = true;

			if (mbLoadingFinish && !mbRedirect) {
				if (!mbResolved) {
					int iCount = mLoadCount.decrementAndGet();
					if (iCount > 0)
						return;

					//
					// Pour gérer des appels ASYNCRHONES, si l'on fait l'appel où
					// la page n'est pas chargé, mais que l'on ne s'en occupe pas
					// on se deamnde comment l'on peut gérer les multiples
					// appels concurrent, mais CONTROLLES (!important).
					//
					if (!mbStarted)
						return;

					if (mbIndexed){
						int miQueryIdFromUrl = getIndexedFromUrl(url);
						if (miQueryIdFromUrl != miQueryId.get())
							return;
					}

					mbLoading = false;

					if (mDeferred.isPending()){
						mbResolved = true;
						mbReady = true;
						mDeferred.resolve(url);
					}
				}
			} else {
				mbRedirect = false;
			}
		}


		public int getIndexedFromUrl(String szUrl){
			int    iQueryId=-1;
			String szQueryId = Uri.parse(szUrl).getQueryParameter("query_id");
			if (Define.isset(szQueryId)){
				iQueryId = Integer.parseInt(szQueryId);
			}
			return iQueryId;
		}


		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only the page itself counts: a failed image or script leaves its load running.
			if (!request.isForMainFrame())
				return;

			int iCount = mLoadCount.decrementAndGet();
			// Counted off here, so the error page's onPageFinished does not count it again.
			mbResolved = true;
			if (iCount == 0){
				if (mDeferred.isPending()){
					if (mLoadCount.get() < 0)
						mLoadCount.set(0);

					mbLoading = false;
					mszLoadedUrl = "";
					mDeferred.reject(mszCurrentLoading);
				}
			}
		}
	}

	/**
	 * Charger la page en mode web.
	 *
	 * @param szUrl      nom de l'api à appeler.
	 * @return Promise.
	 */
	@Override
	public Promise load(String szUrl){
		return load(szUrl, false, false);
	}

	/**
	 * Charger la page en mode web.
	 *
	 * @param szUrl      		nom de l'api à appeler.
	 * @param bullForceLoading  True forcer le chargement si c'est le même que d'habitude.
	 * @return Promise.
	 */
	public Promise load(String szUrl, boolean bullForceLoading){
		return load(szUrl, bullForceLoading, false);
	}

	/**
	 * Charger la page en mode web.
	 *
	 * @param szUrl      		nom de l'api à appeler.
	 * @param bullForceLoading  True forcer le chargement si c'est le même que d'habitude.
	 * @param bullUnique        True ajoute un identifiant de requête à l'URL.
	 * @return Promise.
	 */
	public Promise load(String szUrl, boolean bullForceLoading, boolean bullUnique){
		mLoadCount.incrementAndGet();
		mbIndexed = bullUnique;

		Uri uri;
		if (bullUnique)
			uri = Uri.parse(szUrl).buildUpon().appendQueryParameter("query_id", String.valueOf(miQueryId.incrementAndGet())).build();
		else
			uri = Uri.parse(szUrl).buildUpon().build();

		// Le déferred existe.
		if (Define.isset(mDeferred)){
			if (mDeferred.isPending()){
				mControl.stopLoading();
				mLoadCount.decrementAndGet();
			}
			else {
				mDeferred = new DeferredObject<>();
			}
		} else {
			mDeferred = new DeferredObject<>();
		}

		mbResolved = mbLoadingFinish = mbReady = mbRedirect = false;
		mbStarted = false;
		mszUrl = uri.toString();

		if (!SystemUtil.urlCompare(mszLoadedUrl, mszUrl) || bullForceLoading) {
			mszLoadedUrl = mszUrl;
			mbLoading = true;
			mControl.stopLoading();
			mControl.loadUrl(Uri.parse(mszUrl).buildUpon().build().toString());
		} else {
			// No fetch, so no onPageFinished to count this load off.
			mLoadCount.decrementAndGet();
			mDeferred.resolve(szUrl);
		}

		return mDeferred.promise();
	}

	/**
	 * Permet d'envoyer des données lors du changemnt d'URL.
	 * C'est très pratique pour sauvegarder de l'information lors du déplacemnt entre les pages.
	 *
	 * ATTENTION : retransmettre les informations parfois chaotiques.
	 */
	public Promise loadWithPostData(String szUrl,
									String szData,
									String szMimeType,
									String szEncoding){
		if (Define.isset(mDeferred)){
			if (mDeferred.isPending()) {
				mDeferred.reject(ApplicationSingleton.getSingleton().getString(R.string.szErrorStopLoading));
			}
		}

		mDeferred = new DeferredObject<>();

		mbResolved = mbLoadingFinish = mbReady = mbRedirect = false;
		mszUrl = szUrl;
		mControl.stopLoading();
		mLoadCount.incrementAndGet();
		mbLoading = true;
		String szPostParam = "layer_data=" + SystemUtil.base64UrlEncode(szData);

		mControl.postUrl(Uri.parse(szUrl).buildUpon().build().toString(), szPostParam.getBytes());

		return mDeferred.promise();
	}

	@Override
	public void evaluateJavascript(String szJavascript, final ValueCallback<String> onSucces){
		if (mbLoadingFinish)
			mControl.evaluateJavascript(szJavascript, onSucces);
	}

	@Override
	public View getView() {
		return mControl;
	}
}
