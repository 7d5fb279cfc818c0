package com.torrilia.mygui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.torrilia.mygui.pager.Pager;
import com.torrilia.mygui.pager.PagerLayer;

import org.greenrobot.eventbus.EventBus;

/**
 * Builds the android application JavaScript interface. One can extend or overwrite this one.
 */
public class JavaScriptInterfaceBase {

  /**
   * need loggin ?
   */
  public int miNeedLoggin = 0;


  /**
   * the context of this session
   */
  public Context mContext = null;

  /** a simple content observer
   */
  public class SettingsContentObserver extends ContentObserver {

    /**
     * the media volume on the system. for broadcast send.
     */
    private AudioManager audioManager = (AudioManager) ApplicationSingleton.getMainActivity()
            .getSystemService(Context.AUDIO_SERVICE);

    /** creates the content observer class
     * @param handler
     */
    public SettingsContentObserver(Handler handler) {
      super(handler);
    }

    /* (non-Javadoc)
      * @see android.database.ContentObserver#deliverSelfNotifications()
      */
    @Override
    public boolean deliverSelfNotifications() {
      return false;
    }

    /* (non-Javadoc)
     * @see android.database.ContentObserver#onChange(boolean)
     */
    @Override
    public void onChange(boolean selfChange) {
      float volume_level = ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager
              .getStreamMaxVolume(AudioManager.STREAM_MUSIC)) * 100.0f;

      ApplicationSingleton.getSingleton().javaTrigger("android.volume.change", String.valueOf(
              (int) volume_level));
    }
  }


  /** constructor to build the android interface. Initializes the Content Observer to send the media change information.
   * @param context the dom context
   */
  public JavaScriptInterfaceBase(Context context) {
    super();
    mContext = context;

    ApplicationSingleton.getSingleton().getActivity().getContentResolver()
            .registerContentObserver(
                    Settings.System.CONTENT_URI, true,
                    new SettingsContentObserver(new Handler()));
  }


  /** sets the pager root url
   * @param szUrl the new root url
   */
  @JavascriptInterface
  public void setRootUrl(String szUrl) {
    Pager.getSingleton().setRootUrl(szUrl);
  }

  /** adds a full screen page to the project
   * @param szUuid the uuid to set on the pager
   * @param szHtml the html content of the page
   * @param szPos where the page sits: "top", "left", "right" or "bottom"
   * @param iWindowType the layer type flags, passed on to the pager
   */
  @JavascriptInterface
  public void layer(String szUuid, String szHtml, String szPos, int iWindowType) {
    Pager.getSingleton().layerHtml(szUuid, szHtml, szPos, iWindowType);
  }

  /** hides a full screen page
   * @param szUuid
   */
  @JavascriptInterface
  public void layerHide(String szUuid) {
    Pager.getSingleton().layerHide(szUuid);
  }


  /** locks the screen in portrait mode
   *
   */
  @JavascriptInterface
  public void lockScreenPortrait() {
    ApplicationSingleton.getSingleton().getActivity()
            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  /** locks the screen in landscape mode
   *
   */
  @JavascriptInterface
  public void lockScreenLandscape() {
    ApplicationSingleton.getSingleton().getActivity()
            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  }


  /** unlocks the screen. After this function it is in the user's control which orientation is to be chosen.
   *
   */
  @JavascriptInterface
  public void unLockScreen() {
    ApplicationSingleton.getSingleton().getActivity()
            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }


  /** Screen locks. The user cannot touch the screen until unLock.
   *
   */
  @JavascriptInterface
  public void lockTouch() {
    ApplicationSingleton.getSingleton().lockTouchScreen();
  }

  /** unlocks the screen.
   *
   */
  @JavascriptInterface
  public void unLockTouch() {
    ApplicationSingleton.getSingleton().unLockTouchScreen();
  }

  /** returns true if the screen is locked.
   * @return if the screen cannot be touched
   */
  @JavascriptInterface
  public boolean isLockTouch() {
    return ApplicationSingleton.getSingleton().isLockTouchScreen();
  }

  /** reloads the page with this url.
   * @param szUrl the page location.
   */
  @JavascriptInterface
  public void reload(String szUrl) {
    Pager.getSingleton().reload(szUrl);
  }

  /** reloads the page of the pager.
   * @param szUrl the page location.
   */
  @JavascriptInterface
  public void pageReload(String szUrl) {
    Pager.getSingleton().pageReload(szUrl);
  }

  /** loads a page. Without reloading the full screen
   * @param szUrl the new main page location.
   */
  @JavascriptInterface
  public String load(String szUrl, boolean bReturnUuid) {
    if (bReturnUuid) {
      // return the uuid of the pager if we want it to.
      return Pager.getSingleton().loadGetUuid(szUrl, true, false);
    }

    Pager.getSingleton().reload(szUrl);
    return "";
  }

  /** close a specific page with its UUID.
   * @param szUUID the uuid of the page.
   */
  @JavascriptInterface
  public void closePage(String szUUID) {
    PagerLayer pageCurrent = Pager.getSingleton().getPage(szUUID);

    if (!Define.isset(pageCurrent)) {
      return;
    }

    pageCurrent.hide(true);
  }


  /** start a new screen in the full screen.
   * @param szUrl
   */
  @JavascriptInterface
  public void startLoad(String szUrl) {
    Pager.getSingleton().startLoad(szUrl);
  }

  /** open the Popup
   * @param szUrl
   */
  @JavascriptInterface
  public void popupLoad(String szUrl) {
    Pager.getSingleton().popupLoad(szUrl);
  }

  /** open the Popup
   * @param szUrl
   */
  @JavascriptInterface
  public void popupLoadFallBack(String szUrl, String szFallback) {
    Pager.getSingleton().popupLoadFallback(szUrl, szFallback);
  }

  /** Returns true if the element is visible on the screen
   * @return visible or not
   */
  @JavascriptInterface
  public boolean isElementVisible(String szPageUuid, int iTop, int iBottom, int iLeft, int iRight) {
    return Pager.getSingleton().isElementVisible(szPageUuid, iTop, iBottom, iLeft, iRight);
  }

  /** gets the media volume. The javascript object should be able to know what the system is up to.
   * @return the systems volume
   */
  @JavascriptInterface
  public int mediaGetVolume() {
    AudioManager audioManager = (AudioManager) ApplicationSingleton.getMainActivity()
            .getSystemService(Context.AUDIO_SERVICE);

    float fMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    float fCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    float fVolume = ((fCurrent / fMax) * 100.0f);

    return (int) fVolume;
  }

  /** sets the media volume for the system.
   * @param iVolume 0 to 100 volume of the system.
   */
  @JavascriptInterface
  public void mediaSetVolume(int iVolume) {
    AudioManager audioManager = (AudioManager) ApplicationSingleton.getMainActivity()
            .getSystemService(Context.AUDIO_SERVICE);

    float fMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    float fVolume = (float) iVolume / 100.0f;

    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (fVolume * fMax), 0);
  }

  /** update the width of this page to the parameter given by the onresize function triggered in the page.
   * @param szPageUuid the uuid of the page
   * @param iWidth the new width of the page
   */
  @JavascriptInterface
  public void updateWidth(final String szPageUuid, final int iWidth) {
    ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        float scale = ApplicationSingleton.getResources().getDisplayMetrics().density;
        Pager.getSingleton().updatePageWidth(szPageUuid, (int) (iWidth * scale));
      }
    });
  }

  /** update the height of this page to the parameter given by the onresize function triggered in the page.
   * @param szPageUuid the uuid of the page
   * @param iHeight the new height of the page
   */
  @JavascriptInterface
  public void updateHeight(final String szPageUuid, final int iHeight) {
    ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        float scale = ApplicationSingleton.getResources().getDisplayMetrics().density;
        Pager.getSingleton().updatePageHeight(szPageUuid, (int) (iHeight * scale));
      }
    });
  }

  /** an error message to notify the user
   * @param szMsg the message
   */
  @JavascriptInterface
  public void notificError(String szMsg) {
    Notific.getSingleton().error(szMsg);
  }


  /** a success message to notify the user
   * @param szMsg the message
   */
  @JavascriptInterface
  public void notificOk(String szMsg) {
    Notific.getSingleton().message(szMsg);
  }


  /** Returns true if the application is updated and if we can run this site.
   * @return can Run this application.
   */
  @JavascriptInterface
  public boolean isUpdated() {
    return ApplicationSingleton.getSingleton().isUpdated();
  }

  /** posts a message from the java application to the WebPage.
   * @param szMessage the message from java.
   */
  @JavascriptInterface
  public void javaPostMessage(String szMessage) {
    ApplicationSingleton.getSingleton().javaTrigger("application-postmessage", szMessage);
  }

  /** Stores the sid in the application Storage.
   * @param sessionId the user's session id.
   */
  @JavascriptInterface
  public void storeUserSid(String sessionId) {
    PreferenceUtil.mpContext = ApplicationSingleton.getContext();
    String szSid = PreferenceUtil.getSharedPreferenceString("Sid", "");

    // Only store if it changed
    if (!szSid.equals(sessionId)) {
      PreferenceUtil.setSharedPreferenceString("Sid", sessionId);
    }
  }

  /**
   * Post dialog.
   *
   * @param szSocial the szSocial
   *
   *   Can start an Android Social share dialog
   *   and waits until it is closed.
   * @throws InterruptedException
   */

  public String szPostValue = "#~#";

  // volatile: written by the UI thread, polled by the bridge thread below.
  public volatile boolean mbLoopPost = false;

  @JavascriptInterface
  public String postDialog(final String szSocial) throws InterruptedException {
    szPostValue = "#~#";
    mbLoopPost = false;
    ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LayoutInflater inflater = null;
        new ContextThemeWrapper(ApplicationSingleton.getMainActivity(),
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        inflater = ApplicationSingleton.getMainActivity().getLayoutInflater();

        View layout = null;
        if (szSocial.equals("facebook")) {
          layout = inflater.inflate(R.layout.social_fb, null);
        }
        if (szSocial.equals("twitter")) {
          layout = inflater.inflate(R.layout.social_twitter, null);
        }
        // No dialog for any other name: the wait ends with the cancel mark.
        if (layout == null) {
          mbLoopPost = true;
          return;
        }

        final Button shareButton = (Button) layout.findViewById(R.id.share);
        final Button cancelButton = (Button) layout.findViewById(R.id.cancel);

        String szTitle = ApplicationSingleton.getResources().getString(R.string.szShare);

        final View pDialoglayout = layout;
        AlertDialog pDialog = new AlertDialog.Builder(ApplicationSingleton.getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                .setTitle(szTitle)
                .setIcon(R.drawable.ic_share_black_24dp)
                .setView(layout)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialog) {
                    Log.v("dismiss", "llll");
                    mbLoopPost = true;
                  }
                }).create();
        pDialog.show();

        // Share
        shareButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            pDialog.dismiss();

            EditText sText = (EditText) pDialoglayout.findViewById(R.id.shareText);
            szPostValue = sText.getText().toString();

            mbLoopPost = true;
          }
        });

        // Cancel
        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            pDialog.dismiss();
            mbLoopPost = true;
          }
        });
      }
    });

    // Wait
    while (mbLoopPost == false) {
      // Let some other Threads finish.. Next thread.
      Thread.yield();
    }
    return szPostValue;
  }


  /** Login. Posts a login event.
   * @param szUserUuid the uuid of the user
   * @param szAuth the auth of this user
   *
   */
  @JavascriptInterface
  public void logIn(String szUserUuid, String szAuth) {
    EventBus.getDefault().post(new LoginEvent(LoginEvent.USER_LOGIN, szUserUuid, szAuth));
  }

  /** Logout. Posts a logout event.
   *
   */
  @JavascriptInterface
  public void logOut() {
    EventBus.getDefault().post(new LoginEvent(LoginEvent.USER_LOGOUT, "", ""));
  }
}
