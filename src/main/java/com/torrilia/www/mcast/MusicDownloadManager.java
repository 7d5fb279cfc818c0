/*
 * Runs as a started Android service that queues music downloads (a single, an album or a playlist)
 * and runs one transfer at a time, each with its own progress notification. An MSG_START_DOWNLOAD
 * event reaches onEvent on the main thread, which sets the output folder and hands the JSON to
 * queueTransfert; that builds a Transfert, appends it to mqTransfert, posts its notification and
 * starts it if nothing is running. startDownload and initDownload build the URL and target file
 * for the current title and launch a DownloadTask. Progress and the end of each title arrive
 * through onUpdateDownload and onEndDownload, keyed by the transfer's id; stopDownload then either
 * moves to the next title or ends the transfer and starts the first queued one. Everything reaches
 * the service through the static instance, which is null until onStartCommand has run init.
 */
package com.torrilia.www.mcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.palette.graphics.Palette;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.torrilia.mygui.AbstractService;
import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.FileUtil;
import com.torrilia.mygui.PreferenceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicDownloadManager extends AbstractService
{
	/**
	 * One queued download of one or more titles, with its notification, progress figures and
	 * running task; miState goes 0 to 1 in startDownload and then takes the TRANSFERT_* code
	 * passed to stopDownload.
	 */
	public class Transfert
	{
		/**
		 * Taken from the "iDuration" field and used as the denominator of the percentage, so
		 * progress is measured in the server's play time rather than in bytes.
		 */
		public double miDuration = 0.0;
		/**
		 * Byte count, written both by onUpdateDownload and by the server's "transfert_bytes"
		 * reply.
		 */
		public double miTransfered = 0.0;
		public int miPc = 0;
		/**
		 * Estimated remaining time in milliseconds, smoothed across info replies.
		 */
		public double miTimeRemain = 0.0;
		public double miPlayer = 0.0;
		public Bitmap mPoster = null;
		public int miState = 0; // 0 queued , 1 transfering , 2 done
		public int miType = 0; // 1 Single, 2 Album, 3 Playlist
		public JSONArray mJsonTitles = null;
		public JSONObject mJsonInfos = null;
		public String mszTitle;
		public String mszMusicId = "";
		public String mszUUID;
		public String mszRootUrl;
		/**
		 * Used as the notification id, as the suffix of the close broadcast action and as the key
		 * in getTransfert.
		 */
		public int miId = NotificationID.getID();
		/**
		 * Index into mJsonTitles of the title now downloading; also names the file number for
		 * albums and playlists.
		 */
		public int miCurrentTitle = 0; // Current index downloaded
		/**
		 * Pending Volley info request; while it is non-null no new poll is sent, so at most one is
		 * in flight per transfer.
		 */
		public StringRequest mInfoQuery = null;

		NotificationCompat.Builder mNotificationBuilder;
		Notification mNotification;
		private RemoteViews mNotificationView;

		/**
		 * Set once the transfer has ended, so show() stops reposting the notification.
		 */
		boolean mbAskEnd = false;

		DownloadTask mDownloadTask = null;

		Transfert()
		{
		}

		/**
		 * Needs mJsonTitles and mJsonInfos set first, since updateNotification reads the current
		 * title. The close button and a swipe-away share one broadcast whose action carries miId,
		 * for example "NOTIFICATION_DELETED_7", which the receiver set up in init turns into a
		 * user stop.
		 */
		boolean createNotification()
		{
			mNotificationView = new RemoteViews( MusicDownloadManager.getSingleton().getPackageName(), R.layout.transfer_notif_nvx );

			// A distinct action per transfer keeps the PendingIntents apart; with request code 0
			// and FLAG_UPDATE_CURRENT, intents that differ only in extras would share one
			// PendingIntent and overwrite each other's id.
			String szClose = NOTIFICATION_DELETED_ACTION + "_" + String.valueOf( miId );
			Intent closeIntent = new Intent( szClose );
			closeIntent.putExtra( "message", NOTIFICATION_DELETED_ACTION );
			closeIntent.putExtra( "id", miId );

			mNotificationView.setOnClickPendingIntent( R.id.btnClose, PendingIntent.getBroadcast( MusicDownloadManager.getSingleton(), 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT ) );
			mNotificationBuilder = new NotificationCompat.Builder( MusicDownloadManager.getSingleton())
					.setSmallIcon( R.mipmap.ic_download )
					.setDeleteIntent( PendingIntent.getBroadcast( MusicDownloadManager.getSingleton(), 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT ) )
					.setContentTitle( mszTitle )
					.setProgress( 100, 0, false )
					.setContentText( MusicDownloadManager.getSingleton().getResources().getString( R.string.szTransfertQueued ));

			updateNotification();
			show();

			// Runs after updateNotification because it writes into mNotification.bigContentView,
			// which only exists once the notification has been built.
			getBitmapCover();

			return( true );
		}

		/**
		 * Rebuilds mNotification from the builder and fills the big layout; it posts nothing
		 * itself, so callers follow it with show() or startForeground.
		 */
		void updateNotification()
		{
			try
			{
				mNotificationBuilder.setProgress( 100, miPc, false );

				switch (miState)
				{
					case 0:
						mNotificationBuilder.setContentText( MusicDownloadManager.getSingleton().getResources().getString( R.string.szTransfertQueued ) );
						break;
					case 1:
						if (( mJsonTitles.length() > 1 ))
							mNotificationBuilder.setContentText( MusicDownloadManager.getSingleton().getString( R.string.szTransfertTransfert ) + " " + String.format( "%d/%d", miCurrentTitle + 1, mJsonTitles.length() ) + " - " + String.format( "%d%%", miPc ) );
						else
							mNotificationBuilder.setContentText( MusicDownloadManager.getSingleton().getString( R.string.szTransfertTransfert ) + " - " + String.format( "%d%%", miPc ) );
						break;
				}

				mNotification = mNotificationBuilder.build();
				// Gives each transfer a fixed timestamp, miId seconds before the service's
				// reference time (miId 3 gives 3000 ms earlier), so it doesn't change as updates
				// are reposted.
				mNotification.when = MusicDownloadManager.getSingleton().mlChronoRefTag-(miId * 1000);
				// This assignment replaces every flag the builder had set.
				mNotification.flags = Notification.FLAG_NO_CLEAR;
				mNotification.priority = Notification.PRIORITY_MAX;
				mNotification.bigContentView = mNotificationView;

				// Splits milliseconds into h:m:s; for example 3,725,000 ms is 3725 s, giving hours
				// 1, minute (3725-3600)/60 = 2 and second 125-120 = 5, shown as 1:02:05.
				int hours = ( int )(miTimeRemain / 1000.0);
				hours = hours / 3600;

				int minute = ( int )(miTimeRemain / 1000.0);
				minute = (minute-(hours*3600))/60;

				int second = ( int )(miTimeRemain / 1000.0);
				second = (second-(hours*3600))-(minute*60);

				// A JSONException from here on lands in the empty catch; the big view is the same
				// RemoteViews object each time, so it keeps its earlier texts.
				JSONObject jObj = mJsonTitles.getJSONObject( miCurrentTitle );

				String szInfos = "";
				// A single title shows its artist or the "single" label; several titles show the
				// title name, then the artist, else nothing.
				if ( mJsonTitles.length() == 1 )
				{
					if ( !jObj.isNull( "szArtist" ) )
						szInfos = jObj.getString( "szArtist" );
					else
						szInfos = getString( R.string.szDwlSingle );
				}
				else
				{
					if ( !jObj.isNull( "szName" ) )
						szInfos = jObj.getString( "szName" );
					else
					{
						if ( !jObj.isNull( "szArtist" ) )
							szInfos = jObj.getString( "szArtist" );
					}
				}

				String szType = "";
				switch (miType)
				{
					case TYPE_SINGLE:
						szType = getString(R.string.szDwlSingle);
						break;
					case TYPE_ALBUM:
						szType = getString(R.string.szDwlAlbum);
						break;
					case TYPE_PLAYLIST:
						szType = getString(R.string.szDwlPlaylist);
						break;
				}

				mNotification.bigContentView.setTextViewText( R.id.szName, mszTitle );
				mNotification.bigContentView.setTextViewText( R.id.szInfo, szInfos );

				switch ( miState )
				{
					case 0:
						mNotification.bigContentView.setTextViewText( R.id.szStatus, MusicDownloadManager.getSingleton().getResources().getString( R.string.szTransfertQueued ) +" - " + szType );
						break;
					case 1:
						mNotification.bigContentView.setTextViewText( R.id.szStatus, MusicDownloadManager.getSingleton().getResources().getString( R.string.szTransfertTransfert ) + " - " + szType );
						break;
				}

				mNotification.bigContentView.setTextViewText( R.id.szPC, String.format( "%d%% - %d/%d", miPc, miCurrentTitle + 1, mJsonTitles.length() ) );
				mNotification.bigContentView.setProgressBar( R.id.transfertProgress, 100, miPc, false );

				// The estimate is shown only past 100 KB, the same threshold at which
				// updateDownloadInfo starts computing it.
				if (miTransfered > 100*1024 )
					mNotification.bigContentView.setTextViewText( R.id.szEstimationTime, String.format( "%d:%02d:%02d\'\'", hours, minute, second ) );
				else
					mNotification.bigContentView.setTextViewText( R.id.szEstimationTime, "--:--:--\'\'" );

				// Bytes over 1048576; for example 5,242,880 bytes shows "5.00 MB".
				mNotification.bigContentView.setTextViewText( R.id.szSizeTransfert, String.format( "%.02f MB", miTransfered / 1048576.0 ) );
			}
			catch( JSONException e )
			{
			}
		}

		// show() and cancel() hold the transfer's lock, so an info response on the main thread
		// can't repost the notification between the end's cancel() and its mbAskEnd check.
		synchronized void show()
		{
			// After the end, late cover loads or info replies can't bring the removed notification
			// back.
			if ( mbAskEnd )
				return;

			NotificationManager notificationManager = ( NotificationManager ) MusicDownloadManager.getSingleton().getSystemService( Context.NOTIFICATION_SERVICE );
			notificationManager.notify( miId, mNotification );
		}

		synchronized void cancel()
		{
			NotificationManager notificationManager = ( NotificationManager ) MusicDownloadManager.getSingleton().getSystemService( Context.NOTIFICATION_SERVICE );
			notificationManager.cancel( miId );
		}

		/**
		 * Shows the bundled album icon at once, tinting the header with its palette's vibrant
		 * colour (or the fixed fallback), then loads the real poster in the background when a URL
		 * is given. If "szUrlPoster" is missing, the JSONException skips even the placeholder.
		 */
		public void getBitmapCover()
		{
			try
			{
				mPoster = null;
				String szUrlPoster = mJsonInfos.getString( "szUrlPoster" );
				mPoster = ImageLoader.getInstance().loadImageSync( "drawable://" + R.drawable.icon_album );
				mNotificationView.setInt( R.id.notif_infos, "setBackgroundColor", Palette.from( mPoster ).generate().getVibrantColor( Color.parseColor( "#c06811" ) ) );
				mNotification.bigContentView.setImageViewBitmap( R.id.poster, mPoster );
				show();

				if ( !szUrlPoster.isEmpty() )
				{
					new BitmapDownload().execute( szUrlPoster );
				}
			}
			catch( JSONException e )
			{
			}
		}

		/**
		 * Keeps a name inside one folder level; "AC/DC" becomes "AC-DC".
		 */
		String cleanForPath( String szString )
		{
			return ( szString.replace( "/", "-" ).replace( "\\", "-" ) );
		}


		/**
		 * Builds the current title's download URL and target path, then starts a DownloadTask. It
		 * returns true once a task is started and false after a folder or JSON error, where it has
		 * already called stopDownload. That call may move to the next title and come back here, so
		 * a run of bad titles recurses once per title.
		 */
		boolean initDownload()
		{
			PreferenceUtil.mpContext = MusicDownloadManager.getSingleton();
			boolean bStoreSD = PreferenceUtil.getSharedPreferenceBoolean(R.string.bStoreSD, Boolean.valueOf(PreferenceUtil.mpContext.getString(R.string.bStoreSD)));
			boolean bUseSAF = PreferenceUtil.getSharedPreferenceBoolean(R.string.bInDir, Boolean.valueOf(PreferenceUtil.mpContext.getString(R.string.bInDir)));

			try
			{
				JSONObject jInfos = mJsonTitles.getJSONObject( miCurrentTitle );
				mszRootUrl = mJsonInfos.getString( "szUrlRoot" );
				// The session values are joined with "&", so they follow an existing query string:
				// "…?id=5" becomes "…?id=5&suuid=…&sid=…".
				String szUrlDownload = jInfos.getString( "szUrlDownload" ) + "&suuid=" + mszUUID + "&sid=" + getSid();

				String szFilename = cleanForPath(jInfos.getString( "szName" ));
				String szPathOut = "";
				// Single gives "<single label>/name.mp3"; an album's third title (index 2) gives
				// "<album label>/<album name>/003 - name.mp3"; playlists follow the album pattern.
				switch (miType)
				{
					case TYPE_SINGLE:
						szPathOut += MusicDownloadManager.getSingleton().getResources().getString(R.string.szDwlSingle);
						break;
					case TYPE_ALBUM:
						szPathOut += MusicDownloadManager.getSingleton().getResources().getString(R.string.szDwlAlbum) + "/" + cleanForPath(mJsonInfos.getString("szName"));
						szFilename = String.format("%03d - %s", miCurrentTitle + 1, cleanForPath(jInfos.getString("szName")));
						break;
					case TYPE_PLAYLIST:
						szFilename = String.format("%03d - %s", miCurrentTitle + 1, cleanForPath(jInfos.getString("szName")));
						szPathOut = MusicDownloadManager.getSingleton().getResources().getString(R.string.szDwlPlaylist) + "/" + cleanForPath(mJsonInfos.getString("szName"));
						break;
				}
				szFilename += ".mp3";

				// On API 21 and up, a document under the storage-access folder is used when that
				// preference is on; any failure there, or a null document, drops to the public
				// music folder.
				if (Build.VERSION.SDK_INT >= 21)
				{
					try {
						if (bUseSAF) {
							mDownloadTask = new DownloadTask(MusicDownloadManager.getSingleton());
							mDownloadTask.mTargetDocument = FileUtil.getDocumentFile(new File(szPathOut,szFilename),false,true);
							// No folder picked (or none could be made there): the public music folder below.
							if (mDownloadTask.mTargetDocument == null)
								throw new FileNotFoundException(szPathOut + "/" + szFilename);
							mDownloadTask.mszUrl = szUrlDownload;
							mDownloadTask.miId = miId;
							mDownloadTask.execute("");

							return (true);
						}
					}catch (Exception e)
					{
						// Fall back to the public music folder
					}

					// mszOutDownloadDir is set by the MSG_START_DOWNLOAD handler before any
					// transfer is queued.
					String szPathFile = mszOutDownloadDir + "/" + szPathOut;
					if (!ApplicationSingleton.createDir(szPathFile, ""))
					{
						stopDownload(TRANSFERT_ERROR,MusicDownloadManager.getSingleton().getString( R.string.szErrorCantCreateFolder )+":" +szPathFile );
						return( false );
					}

					File file = new File( szPathFile, szFilename );
					// An earlier file of the same name is removed first, so a repeated download
					// replaces it.
					if ( file.exists() )
						file.delete();

					mDownloadTask = new DownloadTask( MusicDownloadManager.getSingleton());
					mDownloadTask.mTargetFile = file;
					mDownloadTask.mszUrl = szUrlDownload;
					mDownloadTask.miId = miId;
					mDownloadTask.execute( "" );
					return( true );

				}
				else if (Build.VERSION.SDK_INT < 21)
				{
					try
					{
						String szPathFile = mszOutDownloadDir + "/" + szPathOut;
						FileUtil.mpContext = MusicDownloadManager.getSingleton();
						if (( bStoreSD )&&( FileUtil.getExtSdCardPaths() != null ))
						{
							szPathFile = FileUtil.getExtSdCardPaths()[0] + "/" + MusicDownloadManager.getSingleton().getResources().getString( R.string.szStorePath );
							szPathFile += "/" + szPathOut;
						}


						if ( !ApplicationSingleton.createDir( szPathFile, "" ) )
							throw new RuntimeException( MusicDownloadManager.getSingleton().getString(R.string.szErrorCantDownload) );

						File file = new File( szPathFile, szFilename );
						if ( file.exists() )
							file.delete();

						mDownloadTask = new DownloadTask( MusicDownloadManager.getSingleton() );
						mDownloadTask.mTargetFile = file;
						mDownloadTask.mszUrl = szUrlDownload;
						mDownloadTask.miId = miId;
						mDownloadTask.execute( "" );
					}
					catch( Exception e )
					{
						String szPathFile = mszOutDownloadDir + "/" + szPathOut;
						if ( !ApplicationSingleton.createDir( szPathFile, "" ) )
						{
							stopDownload( TRANSFERT_ERROR, MusicDownloadManager.getSingleton().getString( R.string.szErrorCantCreateFolder ) + ":" + szPathFile );
							return( false );
						}

						File file = new File( szPathFile, szFilename );
						if ( file.exists() )
							file.delete();

						mDownloadTask = new DownloadTask( MusicDownloadManager.getSingleton() );
						mDownloadTask.mTargetFile = file;
						mDownloadTask.mszUrl = szUrlDownload;
						mDownloadTask.miId = miId;
						mDownloadTask.execute( "" );
					}

					return (true);
				}

			}catch( JSONException e )
			{
				ApplicationSingleton.getSingleton().javaError( e.getMessage() );
				// A title lacking a field fails like any other, so the transfer moves on.
				stopDownload( TRANSFERT_ERROR, e.getMessage() );
			}


			// Only reached through the JSON error path, since both version branches return.
			return( false );
		}

		/**
		 * Only a queued transfer (state 0) starts, so a second call, for example from a late
		 * MSG_WRITE_PERMISSION, does nothing. On success the service is put in the foreground
		 * under this transfer's notification.
		 */
		boolean startDownload()
		{
			if ( miState != 0 )
				return( false );

			miState = 1;
			// The notification is removed when setup fails; initDownload has already run
			// stopDownload on a folder or title error.
			if ( !initDownload() )
			{
				cancel();
				return(false);
			}

			updateNotification();
			MusicDownloadManager.getSingleton().startForeground( miId, mNotification );

			return( true );
		}

		/**
		 * Except for a user stop, any title but the last just advances; for three titles, DONE or
		 * ERROR at index 0 starts index 1 with the same notification. The final state shown is
		 * that of the last title. When the transfer ends, it leaves the queue, its task and poll
		 * are stopped, a separate result notification is posted for DONE or ERROR (none for
		 * ASKSTOP), and the first queued transfer is started.
		 */
		void stopDownload( int iState, String szMessage )
		{
			if (( iState != TRANSFERT_ASKSTOP )&&( miCurrentTitle < mJsonTitles.length()-1 ) )
			{
				miCurrentTitle ++;
				initDownload();
				return;
			}

			// Removed before the next is picked, so getFirst below can't return this transfer
			// again.
			MusicDownloadManager.getSingleton().mqTransfert.remove(this);

			// Set before cancel(); since show() and cancel() hold the same lock, a repost racing
			// with the end sees the flag.
			mbAskEnd = true;
			if ( mDownloadTask != null )
				mDownloadTask.stop();

			mDownloadTask = null;
			miState = iState;

			if ( mInfoQuery != null )
				mInfoQuery.cancel();

			switch( iState )
			{
				case TRANSFERT_DONE:
				{
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( MusicDownloadManager.getSingleton() )
							.setSmallIcon( R.drawable.ic_file_download_white_24dp )
							.setContentTitle( mszTitle )
							.setContentText( MusicDownloadManager.getSingleton().getResources().getString( R.string.szDownloadOk ) );

					if ( mPoster != null )
					{
						mBuilder.setLargeIcon( mPoster );
					}

					Notification notification = mBuilder.build();

					NotificationManager notificationManager = ( NotificationManager ) MusicDownloadManager.this.getSystemService( Context.NOTIFICATION_SERVICE );
					// A fresh id keeps this result from being removed by cancel(), which clears
					// only miId.
					notificationManager.notify( NotificationID.getID(), notification );

					Vibrator vibrator = ( Vibrator ) MusicDownloadManager.getSingleton().getSystemService( Context.VIBRATOR_SERVICE );
					if ( vibrator != null )
					{
						vibrator.vibrate( 500 );
					}
				}
				break;
				case TRANSFERT_ERROR:
				{
					// The specific message goes to the toast, while the notification keeps the
					// generic error text.
					String szError = Define.nonil( szMessage, MusicDownloadManager.getSingleton().getResources().getString( R.string.szDownloadError ) );

					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( MusicDownloadManager.getSingleton() )
							.setSmallIcon( R.drawable.ic_file_download_white_24dp )
							.setContentTitle( mszTitle )
							.setContentText( MusicDownloadManager.getSingleton().getResources().getString( R.string.szDownloadError ) );

					if ( mPoster != null )
					{
						mBuilder.setLargeIcon( mPoster );
					}

					Notification notification = mBuilder.build();

					NotificationManager notificationManager = ( NotificationManager ) MusicDownloadManager.this.getSystemService( Context.NOTIFICATION_SERVICE );
					notificationManager.notify( NotificationID.getID(), notification );

					MusicDownloadManager.getSingleton().alert( "Error", szError );
				}
				break;
			}

			cancel();
			MusicDownloadManager.getSingleton().mqTransfert.remove(this);

			MusicDownloadManager.getSingleton().mpCurrentTransfert = null;
			try
			{
				// getFirst throws NoSuchElementException on an empty queue, and the catch then
				// only leaves the foreground state.
				Transfert tr = mqTransfert.getFirst();
				MusicDownloadManager.getSingleton().mpCurrentTransfert = tr;
				tr.startDownload();

				MusicDownloadManager.getSingleton().stopForeground( true );
				MusicDownloadManager.getSingleton().startForeground( tr.miId, tr.mNotification );
			}catch(NoSuchElementException e)
			{
				MusicDownloadManager.getSingleton().stopForeground( true );
			}
		}

		/**
		 * Called on each byte update for a running transfer; it asks the server for this
		 * transfer's figures, keyed by the same suuid sent in the download URL, and updates the
		 * notification from the reply.
		 */
		void updateDownloadInfo()
		{
			final Transfert self = this;

			if ( miState != 1 )
				return;

			if ( mInfoQuery == null )
			{ // Get info on playing
				String szUrl = mszRootUrl + "ajax_query?command=transfert-info" + "&suuid=" + mszUUID;

				mInfoQuery = new StringRequest( Request.Method.GET, szUrl, new Response.Listener<String>()
				{
					@Override
					public void onResponse( String response )
					{
						JSONObject jInfos = null;

						try
						{
							// Cleared first, so the next progress update can send a new query even
							// if this reply fails to parse.
							mInfoQuery = null;
							jInfos = new JSONObject( response );
							JSONObject jTransfert = jInfos.getJSONObject( "transfert" );

							double dCurrentPlaytime = jTransfert.getDouble( "time_playing" );
							// Progress is the played time over the total duration; 50 of 200 gives
							// 25%.
							double dPercent = (dCurrentPlaytime / miDuration) * 100.0;
							miPc = ( int )dPercent;
							miTransfered = jTransfert.getDouble( "transfert_bytes" );

							if ( jTransfert.getDouble( "transfert_bytes" ) > 100*1024 )
							{ // Estimate the remaining time only once enough data has been transferred
								double dTimeSpan = jTransfert.getDouble( "time_span" ) * 1000.0;
								// With f = play / duration, the total time is time_span_ms / f and
								// the remaining time is (1 - f) times that; for f = 0.25 and a 10
								// s span, this gives 40,000 ms total and 30,000 ms left.
								double dTimeRemainTmp = (1.0-(dCurrentPlaytime / miDuration)) * ( (dTimeSpan/((dCurrentPlaytime / miDuration)*100.0) ) * 100.0);
								// The first estimate is taken as is; later ones are averaged with
								// the previous one, so 30,000 followed by 20,000 gives 25,000.
								if ( miTimeRemain == 0 )
									miTimeRemain = dTimeRemainTmp;
								else
									miTimeRemain = 0.5 * miTimeRemain + 0.5 *  dTimeRemainTmp;
							}

							updateNotification();
							show();
						}
						catch( JSONException e )
						{

						}

					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse( VolleyError error )
					{
						mInfoQuery = null;
					}
				} );

				// Volley delivers the reply on the main thread, where the notification is updated.
				MusicDownloadManager.getSingleton().mRequestQueue.add( mInfoQuery );

			}
		}

		/**
		 * Loads the poster URL off the main thread and swaps it into the notification in
		 * onPostExecute; when nothing loads, the placeholder stays.
		 */
		private class BitmapDownload extends AsyncTask<String, Void, String>
		{
			Bitmap mpBitmap = null;

			@Override
			protected String doInBackground( String... urls )
			{
				if ( !urls[ 0 ].isEmpty() )
				{
					mpBitmap = ImageLoader.getInstance().loadImageSync( urls[ 0 ] );
				}

				return ( "" );
			}


			@Override
			protected void onPostExecute( String result )
			{
				if ( Define.isset( mpBitmap ) )
				{
					mPoster = mpBitmap;
					mNotificationView.setInt( R.id.notif_infos, "setBackgroundColor", Palette.from( mpBitmap ).generate().getVibrantColor( Color.parseColor( "#c06811" ) ) );
					mNotification.bigContentView.setImageViewBitmap( R.id.poster, mpBitmap );
					show();
				}
			}
		}

	}

	/**
	 * Every transfer not yet ended, the running one included; new ones go to the end and the next
	 * to start is the first.
	 */
	final public LinkedList<Transfert> mqTransfert = new LinkedList<>();
	/**
	 * The running transfer, or null; queueTransfert starts a new transfer only when this is null.
	 */
	Transfert mpCurrentTransfert = null;
	/**
	 * When false and not yet asked, the first transfer waits for an MSG_WRITE_PERMISSION event
	 * instead of starting; the default true starts at once.
	 */
	boolean mbWritePermission = true;
	boolean mbWritePermissionInit = false;

	/**
	 * Reference time for the per-transfer notification timestamps.
	 */
	public long mlChronoRefTag = System.currentTimeMillis();

	public static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";
	public static final int TRANSFERT_START = 2;
	/**
	 * Shares the value 2 with TRANSFERT_START and with the "done" state in miState's comment.
	 */
	public static final int TRANSFERT_DONE = TRANSFERT_START;
	public static final int TRANSFERT_ERROR = 99;
	/**
	 * A user stop ends the whole transfer even in the middle of its list.
	 */
	public static final int TRANSFERT_ASKSTOP = 98;

	/**
	 * Codes carried in DownloadEvent.miEvent; MSG_ASK_WRITE_PERMISSION is only posted here, not
	 * handled.
	 */
	public static final int MSG_START_DOWNLOAD = 1;
	public static final int MSG_WRITE_PERMISSION = 2;
	public static final int MSG_ASK_WRITE_PERMISSION = 3;

	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_ALBUM = 2;
	public static final int TYPE_PLAYLIST = 3;

	String mszOutDownloadDir;

	/**
	 * Set by init and cleared by onDestroyService; getSingleton returns it.
	 */
	private static MusicDownloadManager mInstance;

	/**
	 * Created in onStartCommand on the main thread; alert posts toasts through it, so alert needs
	 * a start command to have run.
	 */
	private Handler mHandler;
	// One queue for every transfer's info queries, made in init and stopped at destroy.
	RequestQueue mRequestQueue;
	BroadcastReceiver mBroadcastReceiver;

	AtomicBoolean isThreadCheckDownloadRunning;
	Thread mThreadCheckDownload;

	public MusicDownloadManager()
	{
		mpCurrentTransfert = null;
	}

	/**
	 * Can return null before init or after destroy; it only logs in that case.
	 */
	public static synchronized MusicDownloadManager getSingleton()
	{
		if (mInstance == null)
			Log.v("Thread ","Recreate snigleton");

		return mInstance;
	}

	/**
	 * PreferenceUtil reads through its static context, so that is set before the "Sid" preference
	 * is read.
	 */
	public String getSid()
	{
		PreferenceUtil.mpContext = getBaseContext();
		return( PreferenceUtil.getSharedPreferenceString( "Sid", "" ) );
	}

	/**
	 * True when the folder already exists or mkdirs succeeds.
	 */
	public static boolean createDir( String szRoot, String szDir )
	{
		boolean bResult = true;
		File path = new File( szRoot, szDir );

		if ( !path.exists() )
		{
			// If it fails to create the directory
			if ( !path.mkdirs() )
			{
				Log.e( "TravellerLog :: ", "Problem creating " + szDir + " folder" );
				bResult = false;
			}
		}

		return( bResult );
	}

	/**
	 * Linear search by notification id; a transfer that has ended is no longer in the queue, so
	 * late callbacks for it get null and are dropped.
	 */
	public Transfert getTransfert(int iId)
	{
		for( int i=0 ; i<mqTransfert.size() ; i++ )
		{
			Transfert tr = mqTransfert.get(i);
			if ( tr.miId == iId )
				return (tr);
		}

		return( null );
	}

	/**
	 * Reads the first eight ASCII characters of a random UUID as a big-endian long and prints it
	 * in base 36. Only those eight hex digits feed it (32 random bits), and every ASCII byte is
	 * below 0x80, so the number is never negative.
	 */
	public static String shortUUID()
	{
		UUID uuid = UUID.randomUUID();
		long l = ByteBuffer.wrap( uuid.toString().getBytes() ).getLong();
		return( Long.toString( l, Character.MAX_RADIX ) );
	}

	/**
	 * Expects "infos" and a "queue" array of titles; getString on an object value returns its JSON
	 * text, so the re-parse works. The key is type plus id, such as "album42", and a transfer
	 * already queued under that key is refused with a toast.
	 */
	public boolean queueTransfert( final JSONObject jPlaylist )
	{
		try
		{
			JSONObject jInfos = new JSONObject( jPlaylist.getString( "infos" ) );
			JSONArray jaTitles = jPlaylist.getJSONArray( "queue" );

			String szMusicId = jInfos.getString( "type" ) + String.valueOf( jInfos.getInt( "id" ) );

			for( int i=0 ; i<mqTransfert.size() ; i++ )
			{
				Transfert t = mqTransfert.get(i);
				if ( t.mszMusicId.equals( szMusicId ) )
				{
					getSingleton().alert(getSingleton().getResources().getString(R.string.szErrorHeader), getSingleton().getResources().getString(R.string.szErrorMusicAlreadyTransfering) );
					return (false);
				}
			}

			Transfert t = new Transfert();
			t.mJsonTitles = jaTitles;
			t.mJsonInfos = jInfos;
			t.mszUUID = shortUUID();
			t.mszMusicId = szMusicId;
			t.miCurrentTitle = 0;
			// Must be in the same unit as the server's "time_playing", since the percentage
			// divides one by the other.
			t.miDuration = jInfos.getInt( "iDuration" );
			t.mszTitle = jInfos.getString( "szName" );
			t.miType = TYPE_SINGLE;

			if ( jInfos.getString( "type" ).equals( "album" ) )
				t.miType = TYPE_ALBUM;

			if ( jInfos.getString( "type" ).equals( "playlist" ) )
				t.miType = TYPE_PLAYLIST;

			mqTransfert.add( t );

			// The builder must exist before startDownload calls updateNotification and
			// startForeground.
			t.createNotification();

			if ( mpCurrentTransfert == null )
			{
				mpCurrentTransfert = t;
				// The permission request is posted only once; later transfers just queue behind
				// the current one.
				if (( !mbWritePermission ) && ( !mbWritePermissionInit ) )
				{
					mbWritePermissionInit = true;
					EventBus.getDefault().post(new DownloadEvent(MSG_ASK_WRITE_PERMISSION));
				}
				else
					mpCurrentTransfert.startDownload();
			}

			return( true );
		}
		catch( JSONException e )
		{
			getSingleton().alert( getSingleton().getResources().getString( R.string.szErrorHeader ), getSingleton().getResources().getString( R.string.szErrorCantDownload ) );
		}

		return( false );
	}

	public void onEnd()
	{
		// Each transfer is put on its last title first, so stopDownload ends it at once and stops
		// its running task instead of moving on to the next title.
		while( mqTransfert.size() > 0 )
		{
			Transfert t = mqTransfert.getFirst();
			t.miCurrentTitle = t.mJsonTitles.length() - 1;
			t.stopDownload(TRANSFERT_ERROR,"");
		}

		stopSelf();
	}

	public void onEndDownload( final int iId, final int iState )
	{
		onEndDownload( iId, iState, null );
	}

	/**
	 * Ends the current title of the transfer with this id; ids not in the queue are ignored.
	 */
	public void onEndDownload( final int iId, final int iState, final String szMessage )
	{
		Transfert t = getSingleton().getTransfert(iId);
		if ( t != null )
			t.stopDownload( iState, szMessage );
	}

	/**
	 * Records the byte count and triggers a server poll for the rest of the figures.
	 */
	public void onUpdateDownload( final int iId, final long lByteDownloaded )
	{
		Transfert t = getSingleton().getTransfert(iId);
		if ( t != null )
		{
			t.miTransfered = lByteDownloaded;
			t.updateDownloadInfo();
		}
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.v( "Check Thread", "###################   Service is created !" );
	}

	/**
	 * Vibrates at once; the toast goes through the main-thread handler, so alert may be called
	 * from any thread.
	 */
	public void alert( final String szTitle, final String szMessage )
	{
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if ( vibrator != null )
		{
			vibrator.vibrate(500);
		}

		mHandler.post(new Runnable()
		{

			@Override
			public void run()
			{
				Toast.makeText(MusicDownloadManager.getSingleton(), szMessage, Toast.LENGTH_LONG ).show();
			}
		});
	}


	public void init()
	{
		Log.v("DownloadService","Init");

		// Setup runs once per started service; getSingleton returns null until the first
		// onStartCommand gets here, and again once the service is destroyed.
		if ( Define.isset( mInstance) )
			return;
		mInstance = this;

		Log.v("DownloadService","Register HermersEventBus");
		if ( !EventBus.getDefault().isRegistered( getSingleton() ) )
			EventBus.getDefault().register( getSingleton() );

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory( true )
				.cacheOnDisk( false )
				.build();

		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder( this );
		config.denyCacheImageMultipleSizesInMemory();
		config.memoryCacheSizePercentage( 1 );
		config.tasksProcessingOrder( QueueProcessingType.FIFO );
		config.defaultDisplayImageOptions( defaultOptions );
		config.threadPoolSize( 1 );
		config.threadPriority( Thread.MIN_PRIORITY );

		// ImageLoader is a process-wide singleton, set up here with memory-only caching, a 1%
		// cache and one low-priority thread.
		ImageLoader.getInstance().init(config.build());


		isThreadCheckDownloadRunning = new AtomicBoolean();
		mRequestQueue = Volley.newRequestQueue( this );

		mBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				String szAction = intent.getStringExtra( "message" );
				switch( szAction )
				{
					case NOTIFICATION_DELETED_ACTION:
						int iId = intent.getIntExtra( "id", 0 );
						Transfert t = getSingleton().getTransfert(iId );
						if ( t != null )
						{
							t.stopDownload( TRANSFERT_ASKSTOP, "" );
						}
						break;
					default:
						break;
				}
			}
		};

		// One action per notification id
		IntentFilter filter = new IntentFilter( NOTIFICATION_DELETED_ACTION );
		// Only ids 1 to 999 get a matching action, so a close from a notification with a higher id
		// never arrives.
		for( int i=1 ; i<1000 ; i++ )
		{
			filter.addAction(NOTIFICATION_DELETED_ACTION + "_" + String.valueOf( i ));
		}

		// Registered on this instance and unregistered in onDestroyService.
		mInstance.registerReceiver( mBroadcastReceiver, filter );
	}


	@Override
	public void onStopService()
	{
		Log.v( "Service Thread ", "STOP SERVICE !!!!!!!!!!!!!" );
	}

	@Override
	public void onStartService()
	{
		Log.v( "Service Thread", "################################### Service is Created!" );
	}

	@Override
	public void onDestroyService()
	{
		Log.v( "Service Thread", "################################### Service is Destroyed!" );
		// A later start of the service sets up a new instance.
		if ( mInstance == this )
		{
			EventBus.getDefault().unregister( this );
			unregisterReceiver( mBroadcastReceiver );
			mRequestQueue.stop();
			mInstance = null;
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Created anew on each start command, on the main thread.
		mHandler = new Handler();

		init();

		// The system won't restart the service after killing it, so the queue is not restored.
		return (START_NOT_STICKY);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent( DownloadEvent event )
	{
		switch ( event.miEvent )
		{
			case MSG_START_DOWNLOAD:
				// Has no effect once setup is done; an instance receiving events is already
				// registered and set.
				MusicDownloadManager.getSingleton().init();
				try
				{
					PreferenceManager.getDefaultSharedPreferences( this );
					mszOutDownloadDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MUSIC ).getAbsolutePath();

					JSONObject jConsole = new JSONObject( event.mszData1 );
					// The root URL travels inside "infos" as "szUrlRoot"; initDownload reads it
					// back as mszRootUrl for the info polls.
					jConsole.getJSONObject( "infos" ).put( "szUrlRoot", event.mszData2 );

					MusicDownloadManager.getSingleton().queueTransfert( jConsole );
				}
				catch( JSONException e )
				{
					MusicDownloadManager.getSingleton().alert( MusicDownloadManager.getSingleton().getResources().getString( R.string.szErrorHeader ), e.getMessage() );
				}
				break;

			case MSG_WRITE_PERMISSION:
				// Stores the answer and starts the current transfer whether or not permission was
				// given; startDownload's state check ignores a transfer that is already running.
				mbWritePermission = event.mbData1;
				if ( Define.isset( mpCurrentTransfert ) )
					mpCurrentTransfert.startDownload();
				break;
		}
	}

	@Override
	public void onReceiveMessage(Message msg) {

	}
}
