/*
 * Lets the JavaScript of the page in the WebView call into the app. Each method marked
 * @JavascriptInterface passes its call to a singleton (CastManager, Player, Playlist, Pager) or to
 * MainActivity, and where it returns a value, that is the callee's result. WebView runs these
 * calls on a thread other than the UI thread, so browse, searchUrl, setAsPlaylistQueue,
 * selectHomeCast and openHomeCast post their work with runOnUiThread and return before it runs.
 * The three download methods share one shape: a confirmation dialog whose positive button starts
 * the download with a type constant and whose negative button only closes it.
 */
package com.torrilia.www.mcast;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AlertDialog;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.JavaScriptInterfaceBase;
import com.torrilia.mygui.pager.Pager;
import com.torrilia.www.mcast.cast.CastManager;
import com.torrilia.www.mcast.player.Player;
import com.torrilia.www.mcast.playlist.Playlist;

/**
 * Keeps no fields of its own; methods that need the activity fetch it from ApplicationSingleton at
 * call time and cast it to MainActivity, so a ClassCastException follows if that activity is of
 * another class.
 */
public class JavaScriptInterface extends JavaScriptInterfaceBase {

    /**
     * The constructor is package-private, so only code in this package can create the bridge.
     */
    JavaScriptInterface(Context c) {
        super(c);
    }

    @JavascriptInterface
    public void settings() {
        ((MainActivity)ApplicationSingleton.getMainActivity()).settings();
    }

    /**
     * The string is fixed in the code rather than read from the installed package, and
     * getApplicationVersion returns the same literal, so the two must be edited together to stay
     * equal.
     */
    @JavascriptInterface
    public String getVersion() {
        return "2.1.2";
    }

    @JavascriptInterface
    public String getApplicationVersion() {
        return "2.1.2";
    }

    @JavascriptInterface
    public void mediaStopPlay() {
    }

    @JavascriptInterface
    public boolean castQueue(String szQueue, int item, int pos, int length) {
        // The queue string and the three ints pass through unchanged, and the script gets
        // CastManager's boolean as it stands.
        return CastManager.getSingleton().castQueue(szQueue, item, pos, length);
    }

    @JavascriptInterface
    public boolean castCanCast() {
        return CastManager.getSingleton().canCast();
    }

    /**
     * Unlike castQueue, nothing is returned, so the page cannot tell whether Player accepted the
     * queue.
     */
    @JavascriptInterface
    public void mediaPlayQueue(String szQueue, int start) {
        Player.getSingleton().loadQueueStart(szQueue, start);
    }

    /**
     * Asks for confirmation first. On confirm it calls doDownload with TYPE_SINGLE; album and
     * playlist downloads pass TYPE_ALBUM and TYPE_PLAYLIST.
     */
    @JavascriptInterface
    public void downloadSingle(final int iSingle) {
        // The dialog is built on the main activity, not on the context given to the constructor,
        // because an AlertDialog needs an activity window.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ApplicationSingleton.getMainActivity());
        alertDialogBuilder.setTitle(ApplicationSingleton.getResources().getString(R.string.szDownloadTitle));
        alertDialogBuilder.setMessage(ApplicationSingleton.getResources().getString(R.string.szDownloadMessage));
        alertDialogBuilder.setIcon(R.mipmap.ic_download);
        // The listener captures iSingle, which is final for that reason, so the id the page passed
        // is the one downloaded whenever the user confirms.
        alertDialogBuilder.setPositiveButton(ApplicationSingleton.getResources().getString(R.string.szDownloadConfirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((MainActivity) ApplicationSingleton.getMainActivity()).doDownload(iSingle, MusicDownloadManager.TYPE_SINGLE);
                dialogInterface.dismiss();
            }
        }).setNegativeButton(ApplicationSingleton.getResources().getString(R.string.szDownloadCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling only closes the dialog: nothing is downloaded, and the page is not
                // told, since show() returns at once and the method has already returned to the
                // script.
                dialogInterface.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Same flow as downloadSingle, with the album title string and TYPE_ALBUM passed to
     * doDownload.
     */
    @JavascriptInterface
    public void downloadAlbum(final int iAlbum) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ApplicationSingleton.getMainActivity());
        alertDialogBuilder.setTitle(ApplicationSingleton.getResources().getString(R.string.szDownloadAlbum));
        alertDialogBuilder.setMessage(ApplicationSingleton.getResources().getString(R.string.szDownloadMessage));
        alertDialogBuilder.setIcon(R.mipmap.ic_download);
        alertDialogBuilder.setPositiveButton(ApplicationSingleton.getResources().getString(R.string.szDownloadConfirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((MainActivity) ApplicationSingleton.getMainActivity()).doDownload(iAlbum, MusicDownloadManager.TYPE_ALBUM);
                dialogInterface.dismiss();
            }
        }).setNegativeButton(ApplicationSingleton.getResources().getString(R.string.szDownloadCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Same flow again, with the playlist title string and TYPE_PLAYLIST.
     */
    @JavascriptInterface
    public void downloadPlaylist(final int iPl) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ApplicationSingleton.getMainActivity());
        alertDialogBuilder.setTitle(ApplicationSingleton.getResources().getString(R.string.szDownloadPlaylist));
        alertDialogBuilder.setMessage(ApplicationSingleton.getResources().getString(R.string.szDownloadMessage));
        alertDialogBuilder.setIcon(R.mipmap.ic_download);
        alertDialogBuilder.setPositiveButton(ApplicationSingleton.getResources().getString(R.string.szDownloadConfirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((MainActivity) ApplicationSingleton.getMainActivity()).doDownload(iPl, MusicDownloadManager.TYPE_PLAYLIST);
                dialogInterface.dismiss();
            }
        }).setNegativeButton(ApplicationSingleton.getResources().getString(R.string.szDownloadCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @JavascriptInterface
    public void checkVersion(String szGen, String szVer) {
        ((MainActivity)ApplicationSingleton.getMainActivity()).checkVersion(szGen, szVer);
    }

    @JavascriptInterface
    public void doBack() {
        Pager.getSingleton().back();
    }

    /**
     * Returns to the script at once; Pager.load runs later on the UI thread with the captured
     * szUrl.
     */
    @JavascriptInterface
    public void browse(final String szUrl) {
        MyApplication.getSingleton().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Pager.getSingleton().load(szUrl);
            }
        });


    }

    @JavascriptInterface
    public void searchUrl(final String szQuery) {
        // The search shows its page: posted to the UI thread, as browse() is.
        MyApplication.getSingleton().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Pager.getSingleton().searchUrl(szQuery);
            }
        });
    }


    @JavascriptInterface
    public void pagerNotifyChange(String szAction, String szId, String szAd) {
        Pager.getSingleton().notifyChange(szAction, szId, szAd);
    }

    /**
     * The overload with mask goes to Pager's four-argument notifyChange; the three-argument form
     * above passes no mask.
     */
    @JavascriptInterface
    public void pagerNotifyChange(String szAction, String szId, String szAd, String mask) {
        Pager.getSingleton().notifyChange(szAction, szId, szAd, mask);
    }

    @JavascriptInterface
    public boolean playlistEnqueueList(String szList) {
        // The two flags are passed as false and true; their meaning is set in
        // Playlist.enqueueList, whose boolean goes back to the script.
        return Playlist.getSingleton().enqueueList(szList, false, true );
    }

    @JavascriptInterface
    public boolean playlistEnqueueSong(String szList) {
        return Playlist.getSingleton().enqueueSong(szList);
    }

    @JavascriptInterface
    public void setAsPlaylistQueue(final String szType) {
        // Because the work is posted, the script gets no result, and setAsPlaylist may run only
        // after this call has returned.
        MyApplication.getSingleton().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Playlist.getSingleton().setAsPlaylist(szType);

            }
        });

    }

    @JavascriptInterface
    public void selectHomeCast() {
        MyApplication.getSingleton().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) ApplicationSingleton.getMainActivity()).openSelectHomeCast();
            }
        });
    }

    @JavascriptInterface
    public void openHomeCast(final String szUUID) {
        // szUUID is final so the posted runnable can capture it and hand it to openHomeCast once
        // it runs.
        MyApplication.getSingleton().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) ApplicationSingleton.getMainActivity()).openHomeCast(szUUID);
            }
        });
    }

    @JavascriptInterface
    public void processReturnValue(int iChallenge, String szReturn) {
    }

}
