/*
 * Gives the UI one process-wide entry point to the bound MediaPlayerService. create builds the
 * PlayerView and calls resume, which registers on EventBus and starts and binds the service. When
 * the binding completes, ServiceBinder stores the service in the static mMusicService and reEnter
 * refreshes the view from it. Nearly every query and control method forwards to mMusicService and
 * returns a fallback (false, 0, -1, an empty string or null) while it is null. Queue loads travel
 * as handler messages to the service. EventBus events, delivered on the main thread, become
 * JavaScript triggers or view rebuilds.
 */
package com.torrilia.www.mcast.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.torrilia.mygui.AbstractService;
import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.CastEvent;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.DoTimeoutManager;
import com.torrilia.mygui.KeyboardEvent;
import com.torrilia.mygui.Notific;
import com.torrilia.mygui.OrientationEvent;
import com.torrilia.mygui.SizeEvent;
import com.torrilia.mygui.pager.Pager;
import com.torrilia.mygui.pager.PagerEvent;
import com.torrilia.mygui.pager.PagerLayer;
import com.torrilia.www.mcast.MainActivity;
import com.torrilia.www.mcast.MediaEvent;
import com.torrilia.www.mcast.R;

import java.util.List;
import java.util.WeakHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player {

	/**
	 * Created on the first getSingleton call; later calls return this same object.
	 */
	static Player mInstance = null;
	PlayerView mPlayerView = null;

	String mszQueueName = null;
	String mszQueueType = null;

	String mszCurrentPoster = null;
	Bitmap mCurrentPoster = null;
	int miDuration = 0;

	boolean mbFirstLayout = false;

	ServiceToken mServiceToken;

	/**
	 * Maps each ContextWrapper that bound the service to its connection, so unbindFromService can
	 * find the connection again. Keys are weak, but a ServiceToken holds its wrapper strongly, so
	 * the entry survives while the token is kept.
	 */
	private static final WeakHashMap<Context, ServiceBinder> mConnectionMap = new WeakHashMap<Context, ServiceBinder>();

	/**
	 * Set in ServiceBinder.onServiceConnected and cleared on disconnect or when the last binding
	 * is removed. Null means no service is bound, which is why every forwarding method checks it
	 * first.
	 */
	@Nullable
	public static MediaPlayerService mMusicService = null;

	public Player() {
		mszQueueName = new String("");
		mszQueueType = new String("");
	}

	public static Player getSingleton() {
		if (mInstance == null) {
			mInstance = new Player();
		}

		return mInstance;
	}

	/**
	 * Any previous view is destroyed first, so only one PlayerView is live at a time.
	 */
	public void create() {
		if (Define.isset(mPlayerView)) {
			mPlayerView.destroy();
			mPlayerView = null;
		}

		// Assigned before resume so that reEnter, run later when the connection completes, finds a
		// view to refresh and restore.
		mPlayerView = new PlayerView(ApplicationSingleton.getContext());

		resume();

		initEventBus();

		computeSize();
	}

	/**
	 * Clearing the token lets a later resume bind again instead of skipping.
	 */
	public void release() {
		if (Define.isset(mServiceToken)) {
			unbindFromService(mServiceToken);
			mServiceToken = null;
		}
	}

	/**
	 * Runs from the connection callback. The view is refreshed even when unbound; restoring its
	 * state from the service happens only after the service has been told the client re-entered.
	 */
	public void reEnter() {
		if (Define.isset(mPlayerView)) {
			mPlayerView.refresh();
		}

		if (mMusicService != null) {
			mMusicService.clientReEnter();

			if (Define.isset(mPlayerView)) {
				mPlayerView.restoreState();
			}
		}
	}

	/**
	 * Binds only while no token is held, so repeated calls do not stack bindings. If binding
	 * fails, bindToService returns null, the token stays null and the next resume tries again.
	 */
	public void resume() {

		initEventBus();

		if (!Define.isset(mServiceToken)) {
			// bindToService casts this context to Activity, so getContext must return an Activity
			// at this point.
			mServiceToken = bindToService(ApplicationSingleton.getContext(),
					new ServiceConnection() {

						@Override
						public void onServiceDisconnected(ComponentName name) {

						}

						@Override
						public void onServiceConnected(ComponentName name,
								IBinder service) {
							reEnter();
						}
					});
		}
	}

	/**
	 * Expects create to have run, since mPlayerView is used without a null check. Returns true
	 * when the view consumed the back press.
	 */
	public boolean back() {
		if (mPlayerView.back()) {
			return true;
		}

		return false;
	}

	public boolean isPlaying() {
		if (mMusicService != null) {
			return mMusicService.isPlaying();
		}

		return false;
	}

	public boolean isStarted() {
		if (mMusicService != null) {
			return mMusicService.isStarted();
		}

		return false;
	}

	public boolean isPaused() {
		if (mMusicService != null) {
			return mMusicService.isPaused();
		}

		return false;
	}

	public void pause() {
		if (mMusicService != null) {
			mMusicService.pause();
		}
	}

	public void play() {
		if (mMusicService != null) {
			mMusicService.play();
		}
	}

	public void stop() {
		if (mMusicService != null) {
			mMusicService.stop();
		}
	}

	public void next() {
		if (mMusicService != null) {
			mMusicService.next(true);
		}
	}

	public void prev() {
		if (mMusicService != null) {
			mMusicService.prev(true);
		}
	}

	/**
	 * Returns -1 when unbound, which keeps it distinct from the valid index 0.
	 */
	public int getCurrentIndex() {
		if (mMusicService != null) {
			return mMusicService.getCurrentIndex();
		}

		return -1;
	}

	public boolean toogle() {
		if (mMusicService != null) {
			return mMusicService.toogle();
		}

		return false;
	}

	public void computeSize() {
		if (Define.isset(mPlayerView)) {
			mPlayerView.computeSize();
		}
	}

	public View getView() {
		return Define.isset(mPlayerView) ? mPlayerView.mGlobalView : null;
	}

	public int getPosition() {
		if (mMusicService != null) {
			return mMusicService.getPosition();
		}

		return 0;
	}

	public int seek(int iPosition) {
		if (mMusicService != null) {
			return mMusicService.seek(iPosition);
		}

		return 0;
	}

	public int getDuration() {
		if (mMusicService != null) {
			return mMusicService.getDuration();
		}

		return 0;
	}

	public int getQueuePosition() {
		if (mMusicService != null) {
			return mMusicService.getQueuePosition();
		}

		return 0;
	}

	public int getQueueSize() {
		if (mMusicService != null) {
			return mMusicService.getQueueSize();
		}

		return 0;
	}

	public String getArtistName() {
		if (mMusicService != null) {
			return mMusicService.getArtistName();
		}

		return "";
	}

	/**
	 * The separator is added only when both album and artist pass Define.isset. For example, album
	 * "A" and artist "B" give "A", the separator, then "B". Otherwise the artist is appended
	 * straight onto the album value.
	 */
	public String getAlbumArtistName() {
		if (mMusicService != null) {
			String toReturn = mMusicService.getAlbumName();

			if (Define.isset(toReturn)
					&& Define.isset(mMusicService.getArtistName())) {
				toReturn += ApplicationSingleton
						.getString(R.string.szStringDotSep);
			}

			toReturn += mMusicService.getArtistName();

			return toReturn;
		}

		return "";
	}

	public String getAlbumName() {
		if (mMusicService != null) {
			return mMusicService.getAlbumName();
		}

		return "";
	}

	public String getSongName() {
		if (mMusicService != null) {
			return mMusicService.getSongName();
		}

		return "";
	}

	public Bitmap getSongPoster() {
		if (mMusicService != null) {
			return mMusicService.getSongPoster();
		}

		return null;
	}

	public Bitmap getGroupPoster() {
		if (mMusicService != null) {
			return mMusicService.getGroupPoster();
		}

		return null;
	}

	public boolean haveGroupPoster() {
		if (mMusicService != null) {
			return mMusicService.haveGroupPoster();
		}

		return false;
	}

	public boolean haveSongPoster() {
		if (mMusicService != null) {
			return mMusicService.haveSongPoster();
		}

		return false;
	}

	public JSONObject getCurrentSong() {
		if (mMusicService != null) {
			return mMusicService.getCurrentSong();
		}

		return null;
	}

	/**
	 * When unbound, falls back to the local mszQueueName, which the constructor sets to an empty
	 * string.
	 */
	public String getCurrentQueueName() {
		if (mMusicService != null) {
			return mMusicService.getCurrentQueueName();
		}

		return mszQueueName;
	}

	public JSONObject getQueueSongAt(int index) {
		if (mMusicService != null) {
			return mMusicService.getQueueSongAt(index);
		}

		return null;
	}

	/**
	 * EventBus throws if an object registers twice, so the guard makes the repeated calls from
	 * create and resume harmless.
	 */
	public void initEventBus() {
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		if (Define.isset(mPlayerView)) {
			mPlayerView.initEventBus();
		}
	}

	public void releaseEventBus() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		if (Define.isset(mPlayerView)) {
			mPlayerView.releaseEventBus();
		}
	}

	/**
	 * Needs create to have run first; there is no null check on the view.
	 */
	public void refresh() {
		mPlayerView.refresh();
	}

	public void setRepeat(int iRepeat) {
		if (mMusicService != null) {
			mMusicService.setRepeat(iRepeat);
		}
	}

	public int getRepeat() {
		if (mMusicService != null) {
			return mMusicService.getRepeat();
		}

		return 0;
	}

	/**
	 * Pending message 1 is removed first, so when calls arrive faster than the service handler
	 * processes them, only the latest queue JSON is loaded. The load happens when the handler runs
	 * the message, not during this call.
	 */
	public void loadQueue(String szJson) {
		Log.e("TAG", "Load queue");
		if (mMusicService != null) {
			// message 1: load a queue
			mMusicService.getHandler().removeMessages(1);
			mMusicService
					.getHandler()
					.obtainMessage(1, szJson)
					.sendToTarget();
		}
	}

	/**
	 * Like loadQueue, but the start index travels in arg1. arg2 is unused.
	 */
	public void loadQueueStart(String szJsonQueue, int index) {
		Log.e("TAG", "Load queue");
		if (mMusicService != null) {
			// message 2: load a queue and start at the given index
			mMusicService.getHandler().removeMessages(2);
			mMusicService
					.getHandler()
					.obtainMessage(2, index, 0,
							szJsonQueue).sendToTarget();
		}
	}

	/**
	 * Builds the same {"name", "queue"} JSON the service expects, then uses the message 2 path.
	 * Nothing is built or sent while unbound, and nothing is sent if JSONException is thrown.
	 */
	public void loadQueueStart(String name, List<JSONObject> queue, int index) {

		if (mMusicService != null) {
			try {
				JSONObject qjObject = new JSONObject();
				qjObject.put("name", name);

				JSONArray qjArray = new JSONArray();
				for (int i = 0; i < queue.size(); ++i) {
					qjArray.put(queue.get(i));
				}

				qjObject.put("queue", qjArray);

				mMusicService.getHandler().removeMessages(2);
				mMusicService
						.getHandler()
						.obtainMessage(2, index,
								0, qjObject.toString()).sendToTarget();
			} catch (JSONException e) {
			}
		}
	}

	public void playQueue(int index) {
		if (mMusicService != null) {
			mMusicService.playQueue(index);
		}
	}

	/**
	 * Returns the bottom sheet's collapsed peek height, or 0 before the view or its behaviour
	 * exists.
	 */
	public int getPanelHeight() {
		if (Define.isset(mPlayerView) && Define.isset(mPlayerView.mBehaviour)) {
			return mPlayerView.mBehaviour.getPeekHeight();
		}

		return 0;
	}

	public boolean isExpanded() {
		if (Define.isset(mPlayerView) && Define.isset(mPlayerView.mBehaviour)) {
			if (mPlayerView.mBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Uses the same JSON shape as loadQueueStart but calls the service directly instead of posting
	 * a message. The JSON is built even when unbound, then discarded.
	 */
	public void updateQueue(String queueName, List<JSONObject> queue) {

		try {
			JSONObject qjObject = new JSONObject();
			qjObject.put("name", queueName);

			JSONArray qjArray = new JSONArray();
			for (int i = 0; i < queue.size(); ++i) {
				qjArray.put(queue.get(i));
			}

			qjObject.put("queue", qjArray);

			if (mMusicService != null) {
				mMusicService.updateQueue(qjObject.toString());
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * The returned promise resolves with the poster bitmap or rejects with null.
	 */
	public Promise loadPoster(JSONObject selection) {
		DeferredObject<Bitmap, Void, Void> pDeferred = new DeferredObject<>();

		try {
			// A missing key throws JSONException, which goes to the catch below: an error
			// notification, then rejection.
			String url = selection.getString("szUrlPoster");

			// Without a poster URL, the type picks a bundled drawable URI. Only album, playlist
			// and single are mapped; any other type leaves url as read.
			if (!Define.isset(url)) {
				String szType = selection.getString("type");

				if (szType.equals("album")) {
					url = "drawable://" + R.drawable.icon_album;
				}

				if (szType.equals("playlist")) {
					url = "drawable://" + R.drawable.icon_playlist;
				}

				if (szType.equals("single")) {
					url = "drawable://" + R.drawable.icon_song;
				}
			}

			ImageLoader.getInstance().loadImage(url,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String url, View view) {

						}

						@Override
						public void onLoadingFailed(String url, View view,
								FailReason failReason) {
							// Failures reject on the loader's callback thread, while successes
							// below resolve on the UI thread.
							pDeferred.reject(null);
						}

						@Override
						public void onLoadingComplete(String url, View view,
								final Bitmap loadedImage) {
							// Resolution is moved to the UI thread, so done handlers may touch
							// views.
							ApplicationSingleton
									.getMainActivity()
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pDeferred.resolve(loadedImage);
										}
									});
						}

						@Override
						public void onLoadingCancelled(String url, View view) {
							// A cancelled load still succeeds when the memory cache already holds
							// a bitmap for this URL. The first match is used; with no match the
							// promise rejects.
							List<Bitmap> cachedBitmaps = MemoryCacheUtils
									.findCachedBitmapsForImageUri(url,
											ImageLoader.getInstance()
													.getMemoryCache());

							if (cachedBitmaps.size() >= 1) {
								pDeferred.resolve(cachedBitmaps.get(0));
							} else {
								pDeferred.reject(null);
							}
						}
					});
		} catch (JSONException e) {
			Notific.getSingleton().error(e.getMessage());
			pDeferred.reject(null);
		}

		return pDeferred.promise();
	}

	/**
	 * Same load and cancel-fallback logic as loadPoster, for a URL given directly.
	 */
	public Promise loadPosterUrl(String url) {

		final DeferredObject<Bitmap, Void, Void> pDeferred = new DeferredObject<>();

		ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String url, View view) {

			}

			@Override
			public void onLoadingFailed(String url, View view,
					FailReason failReason) {
				pDeferred.reject(null);
			}

			@Override
			public void onLoadingComplete(String url, View view,
					final Bitmap loadedImage) {
				ApplicationSingleton.getMainActivity()
						.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pDeferred.resolve(loadedImage);
							}
						});
			}

			@Override
			public void onLoadingCancelled(String url, View view) {
				List<Bitmap> cachedBitmaps = MemoryCacheUtils
						.findCachedBitmapsForImageUri(url, ImageLoader
								.getInstance().getMemoryCache());

				if (cachedBitmaps.size() >= 1) {
					pDeferred.resolve(cachedBitmaps.get(0));
				} else {
					pDeferred.reject(null);
				}
			}
		});

		return pDeferred.promise();
	}

	/**
	 * Each overload forwards the event name, and optional id and params, to
	 * ApplicationSingleton.javaTrigger.
	 */
	public void triggerJS(String event) {
		ApplicationSingleton.getSingleton().javaTrigger(event);
	}

	public void triggerJS(String event, String params) {
		ApplicationSingleton.getSingleton().javaTrigger(event, params);
	}

	public void triggerJS(String event, String _function_id, String params) {
		ApplicationSingleton.getSingleton().javaTrigger(event, _function_id,
				params);
	}

	/**
	 * Turns media event codes into JavaScript events about the current song: code 6 sends
	 * end-song, and codes 3, 4 and 7 send start-song, playing-song and pause-song. For codes 3, 4
	 * and 7, end-song is sent instead when isSongCurrentHomeCast rejects the song. Nothing is sent
	 * without a current song.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(MediaEvent event) {

		switch (event.miEvent) {
		case 6:

			JSONObject jCurrentSong = getSingleton().getCurrentSong();
			if (Define.isset(jCurrentSong)) {
				triggerJS("end-song", jCurrentSong.toString());
			}
			break;

		case 3:

			JSONObject currentSong = getSingleton().getCurrentSong();

			if (!Define.isset(currentSong)) {
				break;
			}
			if (((MainActivity) ApplicationSingleton.getMainActivity())
					.isSongCurrentHomeCast(currentSong)) {
				triggerJS("start-song", currentSong.toString());
			} else {
				triggerJS("end-song", currentSong.toString());
			}
			break;
		case 4:

			currentSong = getSingleton().getCurrentSong();

			if (!Define.isset(currentSong)) {
				break;
			}
			if (((MainActivity) ApplicationSingleton.getMainActivity())
					.isSongCurrentHomeCast(currentSong)) {
				triggerJS("playing-song", currentSong.toString());
			} else {
				triggerJS("end-song", currentSong.toString());
			}
			break;
		case 7:

			currentSong = getSingleton().getCurrentSong();

			if (Define.isset(currentSong)) {
				if (((MainActivity) ApplicationSingleton.getMainActivity())
						.isSongCurrentHomeCast(currentSong)) {
					triggerJS("pause-song", currentSong.toString());
				} else {
					triggerJS("end-song", currentSong.toString());
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * When a page's web content finishes loading, only that page is told the current state.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PagerEvent eEvent) {
		switch (eEvent.miEvent) {
		case PagerLayer.LAYER_WEB_LOADED: {
			PagerLayer newPage = Pager.getSingleton().getPage(
					eEvent.mPageUuid);

			if (Define.isset(newPage)) {
				// The three checks are independent. A song that is started, not playing and also
				// reported paused sends start-song and then pause-song.
				if (getSingleton().isStarted() && !getSingleton().isPlaying()) {
					JSONObject currentSong = getSingleton().getCurrentSong();

					if (((MainActivity) ApplicationSingleton.getMainActivity())
							.isSongCurrentHomeCast(currentSong)) {
						newPage.javaTrigger("start-song",
								currentSong.toString());
					}
				}

				if (getSingleton().isPlaying()) {
					JSONObject currentSong = getSingleton().getCurrentSong();

					if (((MainActivity) ApplicationSingleton.getMainActivity())
							.isSongCurrentHomeCast(currentSong)) {
						newPage.javaTrigger("playing-song",
								currentSong.toString());
					}
				}

				if (getSingleton().isPaused()) {
					JSONObject currentSong = getSingleton().getCurrentSong();

					if (((MainActivity) ApplicationSingleton.getMainActivity())
							.isSongCurrentHomeCast(currentSong)) {
						newPage.javaTrigger("pause-song",
								currentSong.toString());
					}
				}
			}
		}
			break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(CastEvent eEvent) {
		int iMessage = eEvent.miMessage;
	}

	/**
	 * An orientation change rebuilds the player view's layout through create.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(OrientationEvent eEvent) {
		if (Define.isset(mPlayerView)) {
			mPlayerView.create();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(SizeEvent eEvent) {
		if (Define.isset(mPlayerView)) {
			mPlayerView.resize();
		}
	}

	/**
	 * Binds through the parent activity when one exists. The service is started before binding, so
	 * under standard Android rules it keeps running after unbinding until stopped. On success the
	 * binder is recorded and a token is returned; on failure null is returned and nothing is
	 * recorded.
	 */
	public static ServiceToken bindToService(@NonNull Context context,
			final ServiceConnection callback) {
		Activity realActivity = ((Activity) context).getParent();

		if (realActivity == null) {
			realActivity = (Activity) context;
		}

		final ContextWrapper contextWrapper = new ContextWrapper(realActivity);
		contextWrapper.startService(new Intent(contextWrapper,
				MediaPlayerService.class));
		final ServiceBinder binder = new ServiceBinder(callback);

		if (contextWrapper.bindService(new Intent().setClass(contextWrapper,
				MediaPlayerService.class), binder,
				Context.BIND_AUTO_CREATE)) {
			mConnectionMap.put(contextWrapper, binder);
			return new ServiceToken(contextWrapper);
		}

		return null;
	}

	/**
	 * A null token, or one whose binder is no longer in the map, is a no-op. Android does not call
	 * onServiceDisconnected on a deliberate unbind, so mMusicService is cleared here once no
	 * binding remains.
	 */
	public static void unbindFromService(@Nullable final ServiceToken token) {
		if (token == null) {
			return;
		}

		final ContextWrapper contextWrapper = token.mWrappedContext;
		final ServiceBinder binder = mConnectionMap.remove(contextWrapper);

		if (binder == null) {
			return;
		}

		contextWrapper.unbindService(binder);

		if (mConnectionMap.isEmpty()) {
			mMusicService = null;
		}
	}

	/**
	 * Carries the wrapper used as the map key, which is what unbindFromService needs to find the
	 * connection.
	 */
	public static final class ServiceToken {
		public ContextWrapper mWrappedContext;

		public ServiceToken(ContextWrapper context) {
			this.mWrappedContext = context;
		}
	}

	/**
	 * Wraps the caller's ServiceConnection. It keeps mMusicService in step with the connection
	 * before and after forwarding each callback.
	 */
	public static final class ServiceBinder implements ServiceConnection {
		private final ServiceConnection mCallback;

		public ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Requires the service to return an AbstractService.ServiceBinder, or the cast fails.
			// The static is set before the callback runs, so reEnter already sees the service.
			mMusicService = (MediaPlayerService) ((AbstractService.ServiceBinder) service)
					.getService();

			if (mCallback != null) {
				// Event 31 is posted only when a callback exists.
				mCallback.onServiceConnected(className, service);
				// event 31: service connected
				EventBus.getDefault().post(
						new MediaEvent(31, Player.class.toString()));
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			// Cleared after the callback, so the callback can still reach the old service.
			mMusicService = null;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(KeyboardEvent eEvent) {

	}

	/**
	 * Message 98 schedules a runnable under the key "restart" with a 1000 ms delay. The runnable
	 * brings MainActivity to the front if it is running, and starts it otherwise. All other codes
	 * are ignored.
	 */
	private class ClientMessageHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 98:
				DoTimeoutManager.getInstance().timeOut("restart",
						1000, new Runnable() {
							@Override
							public void run() {
								if (ApplicationSingleton.getSingleton()
										.isActivityRunning(MainActivity.class)) {
									ApplicationSingleton.getSingleton()
										.moveToFront();
								} else {
									Intent iIntent = new Intent(
											ApplicationSingleton.getContext(),
											MainActivity.class);

									ApplicationSingleton.getMainActivity()
											.startActivity(iIntent);
								}
							}
						});
				break;
			default:
				break;
			}
		}
	}
}
