/*
 * Builds the settings page from a layout and fills its switches and fields from shared
 * preferences. It writes them back through saveSetting whenever a switch listener fires or the
 * back or restart button is pressed. init does the wiring in order: it registers on the EventBus,
 * inflates the layout, restores values and only then attaches listeners. The server text field
 * opens and closes the soft keyboard as it gains and loses focus. Picking a directory goes through
 * the system tree picker on the main activity, and a DirectoryEvent posted on the bus updates the
 * shown path while the page is attached.
 */
package com.torrilia.www.mcast;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.DirectoryEvent;
import com.torrilia.mygui.FileUtil;
import com.torrilia.mygui.PreferenceUtil;
import com.torrilia.mygui.pager.Pager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsView extends FrameLayout {

   private EditText mEdit;


    /**
     * Runs init, which inflates, fills and wires the layout, so a view made through this
     * constructor is ready to show.
     */
    public SettingsView(Context context) {
        super(context);
        init();
    }

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsView(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
    }

    // show or hide the ime
    private void setImeVisibility(final boolean visible) {
        // Showing reuses mShowImeRunnable; hiding needs the window token of mEdit, so mEdit must
        // already have been set by init.
        if (visible) {
            mShowImeRunnable.run();

        } else {
            InputMethodManager imm = (InputMethodManager) (ApplicationSingleton.getMainActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
            }
        }
    }

    /**
     * Asks the main activity's input method manager to show the keyboard for mEdit, doing nothing
     * if the service is not available.
     */
    public Runnable mShowImeRunnable = new Runnable() {
        public void run() {


               InputMethodManager imm = (InputMethodManager) (ApplicationSingleton.getMainActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
               if (imm != null) {
                   imm.showSoftInput(mEdit, 0);
               }
        }
    };




    void init() {
        // Both this call and onAttachedToWindow check isRegistered first, because EventBus throws
        // when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        inflate(ApplicationSingleton.getMainActivity(), R.layout.settings, this);



        // PreferenceUtil reads through this static context, and the fallback values below come
        // from its string resources, so it must be set before any read.
        PreferenceUtil.mpContext = ApplicationSingleton.getMainActivity();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Each switch below takes its stored value, or else a string resource parsed with
        // Boolean.valueOf, so only a resource reading true in any case makes it default to on; the
        // badge switch defaults to on outright.
        toolbar.setTitle(ApplicationSingleton.getMainActivity().getResources().getString(R.string.nav_other_settings));
        ((Switch) (findViewById(R.id.bBroadcastSearch))).setChecked(PreferenceUtil.getSharedPreferenceBoolean(R.string.bBroadcastSearch, Boolean.valueOf(PreferenceUtil.mpContext.getString(R.string.bBroadcastSearch)).booleanValue()));
        ((Switch) (findViewById(R.id.bStoreSD))).setChecked(PreferenceUtil.getSharedPreferenceBoolean(R.string.bStoreSD, Boolean.valueOf(PreferenceUtil.mpContext.getString(R.string.bStoreSD)).booleanValue()));
        ((Switch) (findViewById(R.id.bInDirectory))).setChecked(PreferenceUtil.getSharedPreferenceBoolean(R.string.bInDir, Boolean.valueOf(PreferenceUtil.mpContext.getString(R.string.bInDir)).booleanValue()));
        ((Switch) (findViewById(R.id.bMonitorBadge))).setChecked(PreferenceUtil.getSharedPreferenceBoolean("monitor_badge", true));
        ((EditText) (findViewById(R.id.szOutsideServer))).setText(PreferenceUtil.getSharedPreferenceString(R.string.szOutsideServer));

        ((TextView) (findViewById(R.id.szBroadcastFound))).setText(Define.nonil(PreferenceUtil.getSharedPreferenceString(R.string.szBroadcastFound), ApplicationSingleton.getSingleton().getString(R.string.szErrorNotDiscovered)));

        ((TextView) (findViewById(R.id.iBroadcastPort))).setText(PreferenceUtil.getSharedPreferenceString(R.string.iBroadcastPort, PreferenceUtil.mpContext.getString(R.string.iBroadcastPort)));
        ((TextView) (findViewById(R.id.szBroadcastName))).setText(PreferenceUtil.getSharedPreferenceString(R.string.szBroadcastName, PreferenceUtil.mpContext.getString(R.string.szBroadcastName)));

        ((TextView) (findViewById(R.id.szVersion))).setText("2.1.2");


        // The same server field whose text was just restored, kept so the keyboard helpers can
        // reach its window token.
        mEdit = ((EditText) (findViewById(R.id.szOutsideServer)));

        // Gaining focus opens the keyboard, and losing focus closes it.
        mEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                setImeVisibility(hasFocus);
            }
        });


        // The tree picker needs API 21, so from Lollipop on the SD card group is hidden and the
        // picked path is shown, with a not-set text when the stored URI gives no path; older
        // devices hide the picker group instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            findViewById(R.id.groupSDCard).setVisibility(View.GONE);
            String path = FileUtil.getFullPathFromTreeUri(PreferenceUtil.getSharedPreferenceUri(R.string.key_internal_uri_extsdcard_input));
            if (path != null)
                ((TextView) (findViewById(R.id.szSAFPath))).setText(path);
            else
                ((TextView) (findViewById(R.id.szSAFPath))).setText(ApplicationSingleton.getMainActivity().getString(R.string.szNotSet));
        } else {
            findViewById(R.id.groupSAF).setVisibility(View.GONE);
        }

        ((Switch)(findViewById(R.id.bMonitorBadge))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                // Attached after the switch was restored above, so restoring does not fire it; a
                // change starts or stops the badge alarm and then saves every setting.
                if (bChecked)
                    ((MainActivity)ApplicationSingleton.getMainActivity()).startBadgeAlarm();
                else
                    ((MainActivity)ApplicationSingleton.getMainActivity()).stopBadgeAlarm();
                saveSetting();
            }
        });

        ((Switch)(findViewById(R.id.bInDirectory))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                if (bChecked) {
                    // Switching on opens the directory picker with request code 4; switching off
                    // only saves.
                    triggerStorageAccessFramework(4);
                }
                saveSetting();
            }
        });

        // Saving first lets the restarted activity read the new values.
        findViewById(R.id.btRestart).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSetting();
                reStart();
            }
        });
        // Captured because this inside the listener means the listener, while the Pager looks the
        // page up by its view.
        final View pSelf = this;
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSetting();
                Pager.getSingleton().getPage(pSelf).hide(true);
            }
        });
        //noinspection ConstantConditions
        findViewById(R.id.Settings).requestFocus();


    }


    /**
     * ACTION_OPEN_DOCUMENT_TREE exists only from Lollipop; the picked tree comes back to the main
     * activity's onActivityResult under the given code.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void triggerStorageAccessFramework(int code) {
        Intent intent;

        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        ApplicationSingleton.getMainActivity().startActivityForResult(intent, code);
    }

    public void reStart() {
        // new Handler() binds to the calling thread's looper, so the restart runs on that thread
        // once the current message is done.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Relaunches the activity with its own starting intent; NO_ANIMATION together with
                // overridePendingTransition(0, 0) around finish keeps the swap free of
                // transitions.
                Intent intent = ApplicationSingleton.getMainActivity().getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ApplicationSingleton.getMainActivity().overridePendingTransition(0, 0);
                ApplicationSingleton.getMainActivity().finish();
                ApplicationSingleton.getMainActivity().overridePendingTransition(0, 0);
                ApplicationSingleton.getMainActivity().startActivity(intent);
            }
        });
    }

    /**
     * Writes the four switches and the server text only; the broadcast port, name and found
     * address are shown but never written here. The preference context is set first, as in init.
     */
    public void saveSetting() {


        PreferenceUtil.mpContext = ApplicationSingleton.getMainActivity();
        PreferenceUtil.setSharedPreferenceBoolean(R.string.bBroadcastSearch, ((Switch) (findViewById(R.id.bBroadcastSearch))).isChecked());
        PreferenceUtil.setSharedPreferenceBoolean(R.string.bStoreSD, ((Switch) (findViewById(R.id.bStoreSD))).isChecked());
        PreferenceUtil.setSharedPreferenceBoolean(R.string.bInDir, ((Switch) (findViewById(R.id.bInDirectory))).isChecked());
        PreferenceUtil.setSharedPreferenceBoolean("monitor_badge",  ((Switch) (findViewById(R.id.bMonitorBadge))).isChecked());

        PreferenceUtil.setSharedPreferenceString(R.string.szOutsideServer, ((EditText) (findViewById(R.id.szOutsideServer))).getText().toString());
    }


    /**
     * The page hears the bus only while it is on screen: a closed page or a destroyed activity
     * lets it go.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init may already have registered this view, hence the check before registering again
        // after a detach.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN delivery lets the handler set the path text directly, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DirectoryEvent event) {
        ((TextView) (findViewById(R.id.szSAFPath))).setText(event.mszPath);
    }


}
