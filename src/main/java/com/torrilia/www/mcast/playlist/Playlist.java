/*
 * Holds one in-memory play queue with its name, genre, confidentiality flag and poster bitmap, and
 * shows it on a slide-in page. create() inflates the page and wires its buttons (select all,
 * delete, save, pick or reset poster, cast) to methods that edit the items, which PlaylistAdapter
 * holds as JSONObjects addressed by index. Items arrive through enqueueList or enqueueSong, which
 * stamp each one with position, state and queue name and then post a selection and button refresh
 * to the UI thread. The queue is kept in shared preferences under a key built from user and mode
 * (mszCurrentStoreQueue), its poster is a JPEG named after that key, and storePlaylist uploads
 * everything with a form POST. EventBus events for login, cast availability, picked pictures and
 * media changes drive button states and redraws, and several methods read mPlaylistView, so
 * create() has to run before them.
 */
package com.torrilia.www.mcast.playlist;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.CastEvent;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.HomeCastEvent;
import com.torrilia.mygui.ImageUtil;
import com.torrilia.mygui.LoginEvent;
import com.torrilia.mygui.Notific;
import com.torrilia.mygui.PreferenceUtil;
import com.torrilia.mygui.SystemUtil;
import com.torrilia.mygui.ThemeStoreExtend;
import com.torrilia.mygui.TypeFacedTextView;
import com.torrilia.mygui.pager.Pager;
import com.torrilia.mygui.pager.PagerLayer;
import com.torrilia.www.mcast.MainActivity;
import com.torrilia.www.mcast.MediaEvent;
import com.torrilia.www.mcast.R;
import com.torrilia.www.mcast.SimpleItemTouchHelperCallback;
import com.torrilia.www.mcast.cast.CastManager;
import com.torrilia.www.mcast.player.Player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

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

public class Playlist
{
    /**
     * Set by the constructor as well as by getSingleton, so the most recently constructed instance
     * is the one getSingleton returns.
     */
    static Playlist  mInstance;
    /**
     * Name passed to getDir for the private directory that holds poster JPEGs; each file is named
     * after mszCurrentStoreQueue plus ".jpg".
     */
    public static String PATH_POSTER = "poster";

    PagerLayer mPage;

    View mPlaylistView= null;
    String mszPlaylistName;
    /**
     * Format string from the playlist resource; its placeholder is filled with the item count to
     * build the toolbar title.
     */
    String mszPlaylistFormatName;
    /**
     * Preference key of the stored queue, built as userUuid + "_" + mode, so "u1" and "music" give
     * "u1_music"; it is also the poster file stem. isLoaded() is false while it is unset, and
     * memPlayList and release clear it.
     */
    String mszCurrentStoreQueue;

    PlaylistAdapter mPlaylistAdapter;
    RecyclerView    mPlaylistAdapterView= null;
    String          mszSessionUuid;
    /**
     * Holds 0 or 1 and is flipped with 1 - value, so each press of select all alternates; the same
     * number is written into every item's "selected" field.
     */
    int             mbSelectAll;
    /**
     * Item cap that enqueueList and enqueueSong check before each add; the constructor sets it to
     * 200.
     */
    int             miMaxSize;
    /**
     * 1 means public and 0 private, following the save dialog's radio group; it is sent as the
     * "confidentiality" form field and kept in preferences.
     */
    int             miCurrentPlayListConfidentiality;
    String          mszGroupGenreName;
    /**
     * Set to true by loadCurrentPlaylist() and back to false by logOff.
     */
    boolean         mbLoadedCurrent;
    String          mszUserId;
    String          mszPlaylistId;
    /**
     * Last state taken from a LoginEvent; it starts as logged out, so save stays disabled until a
     * login event arrives.
     */
    int             miLoginState;

    Bitmap          mPlaylistBitmap;
    /**
     * True when the poster changed after the last successful upload; storePlaylist then sends the
     * image, and the flag is saved with the queue so it survives a restart.
     */
    boolean         mPlaylistBitmapUpdated;

    /**
     * Builds only the adapter, so items can be queued before create() builds the page;
     * updatePlaylist and updateSelected return early until the view exists.
     */
    public Playlist() {
        mPage = null;
        mPlaylistView = null;
        mszPlaylistName = null;
        mszPlaylistFormatName= null;
        mPlaylistAdapter = null;
        mPlaylistAdapterView = null;
        mbSelectAll=0;
        miMaxSize=200;
        miCurrentPlayListConfidentiality=0;
        mbLoadedCurrent = false;
        // Default user id; logOff puts this same value back.
        mszUserId = "1";
        mszPlaylistId = "0";
        // logged off
        miLoginState = LoginEvent.USER_LOGOUT;
        mPlaylistBitmap = null;
        mPlaylistBitmapUpdated=false;
        // Registers this object as the shared instance, replacing any earlier one.
        mInstance = this;
        mszPlaylistName="";
        mszGroupGenreName="";
        mPlaylistAdapter = new PlaylistAdapter(ApplicationSingleton.getSingleton().getApplicationContext(),null);
    }

    /**
     * Builds the instance lazily on first call; later calls return the same object.
     */
    public static Playlist getSingleton() {
        if (mInstance == null)
            mInstance = new Playlist();
        return mInstance;
    }

    /**
     * Needs the main activity, whose layout inflater builds the page; it finishes by registering
     * for EventBus events so the handlers below start working.
     */
    public void create() {
        mPage = new PagerLayer( ApplicationSingleton.getContext() );
        mPage.init(674);
        mPlaylistView = ApplicationSingleton.getMainActivity().getLayoutInflater().inflate(R.layout.playlist, null, false);

        final View toolbar = mPlaylistView.findViewById(R.id.toolbar);
        ViewGroup.MarginLayoutParams lpt = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        // Pushes the toolbar down by the status bar height so it is not drawn under the status
        // bar.
        lpt.setMargins(0, SystemUtil.getStatusBarHeight(), 0, 0);
        toolbar.setLayoutParams(lpt);

        Toolbar pToolbar = mPlaylistView.findViewById(R.id.toolbar);
        pToolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
        pToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow only hides the page; the queue and its selection stay as they
                // are.
                mPage.hide(true);
            }
        });
        ((ProgressBar) mPlaylistView.findViewById(R.id.progressBar)).setProgressTintList(ColorStateList.valueOf( ThemeStoreExtend.getColor(ApplicationSingleton.getMainActivity(), R.attr.seekbarPlayerColor)));
        // The view is attached to a pager layer, created and then hidden at once, so the page
        // starts out of sight until show() is called.
        mPage.setView(mPlaylistView);
        mPage.setPager(Pager.getSingleton());
        mPage.create();
        mPage.hide(false);

        // Cast starts dimmed and disabled and turns on only when CastManager reports it can cast;
        // a later CAST_ENABLE event or updatePlaylist can also turn it on.
        mPlaylistView.findViewById(R.id.btn_cast).setAlpha(0.5f);
        mPlaylistView.findViewById(R.id.btn_cast).setEnabled(false);
        if ( CastManager.getSingleton().canCast()) {
            mPlaylistView.findViewById(R.id.btn_cast).setAlpha(1);
            mPlaylistView.findViewById(R.id.btn_cast).setEnabled(true);
        }

        mPlaylistView.findViewById(R.id.btn_select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i;
                mbSelectAll=1-mbSelectAll;
                try {
                    for(i=0; i<mPlaylistAdapter.size(); i++) {
                        // The same 0 or 1 goes into every item, so after a toggle all items share
                        // one selection state whatever they held before.
                        mPlaylistAdapter.get(i).put("selected", mbSelectAll);
                    }
                }
                catch(JSONException e) {
                    Notific.getSingleton().error(e.getMessage());
                }

                if( mbSelectAll==1)
                    ((MaterialIconView)mPlaylistView.findViewById(R.id.btn_select_all)).setIcon(MaterialDrawableBuilder.IconValue.CHECKBOX_MARKED_OUTLINE);
                else
                    ((MaterialIconView)mPlaylistView.findViewById(R.id.btn_select_all)).setIcon(MaterialDrawableBuilder.IconValue.CHECKBOX_BLANK_OUTLINE);
                mPlaylistAdapter.notifyDataSetChanged();
                // Recounts selections to enable or disable delete; when the count is zero it also
                // resets mbSelectAll and the blank icon.
                getSingleton().updateSelected();
            }
        });

        mPlaylistView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every item whose "selected" is 1, renumbers the rest and refreshes the
                // buttons.
                deleteSelected();
            }
        });

        mPlaylistView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save dialog: on confirm it reads name, genre and the confidentiality choice from
                // the custom layout, stores them locally and uploads when a name is given.
                final MaterialDialog  dialog=new MaterialDialog.Builder( ApplicationSingleton.getContext() ).
                        title(R.string.playlist_save).customView(R.layout.playlist_save, true).
                        positiveText(R.string.szSave).negativeText(R.string.szCancel).onPositive(
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                String s=((EditText)dialog.findViewById(R.id.name)).getText().toString();
                                String sgenre=((AutoCompleteTextView)dialog.findViewById(R.id.genre)).getText().toString();
                                int val=((RadioGroup)dialog.findViewById(R.id.confidentiality)).getCheckedRadioButtonId();
                                // nonil turns a null text into "" and trim drops surrounding
                                // spaces before the value is stored or checked.
                                s=Define.nonil(s,"").trim();
                                sgenre=Define.nonil(sgenre,"").trim();
                                // Any choice other than the public button, including no choice at
                                // all, counts as private (0).
                                miCurrentPlayListConfidentiality = 0;
                                if( val==R.id.confidentiality_public) miCurrentPlayListConfidentiality = 1;
                                mszPlaylistName = s;
                                mszGroupGenreName = sgenre;
                                // Name, genre and confidentiality are saved locally before the
                                // name check, so they are kept even when the upload is refused for
                                // lack of a name.
                                saveCurrentPlaylist();

                                if( Define.isset( s )) {
                                    mszPlaylistName = s;
                                    // save playlist
                                    storePlaylist();
                                }
                                else
                                    Notific.getSingleton().error(ApplicationSingleton.getString(R.string.szErrorPlaylistNoName));
                            }
                        }
                ).
                        build();
                ((EditText)dialog.findViewById(R.id.name)).setText( mszPlaylistName );
                ((EditText)dialog.findViewById(R.id.name)).setInputType( InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
                ((AutoCompleteTextView)dialog.findViewById(R.id.genre)).setText( mszGroupGenreName );
                ((RadioGroup)dialog.findViewById(R.id.confidentiality)).check( R.id.confidentiality_private );
                // Private is checked first and then replaced by public when the flag is 1, so the
                // dialog opens on the last choice.
                if( miCurrentPlayListConfidentiality == 1)
                    ((RadioGroup)dialog.findViewById(R.id.confidentiality)).check( R.id.confidentiality_public );

                // Genre suggestions come from the main activity's genre list; a threshold of 1
                // starts suggesting after the first typed character.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ApplicationSingleton.getMainActivity(), android.R.layout.select_dialog_item, ((MainActivity)ApplicationSingleton.getMainActivity()).getAllGenre() );
                ((AutoCompleteTextView)dialog.findViewById(R.id.genre)).setThreshold(1);
                ((AutoCompleteTextView)dialog.findViewById(R.id.genre)).setAdapter(adapter);
                dialog.show();
            }
        });
        mPlaylistView.findViewById(R.id.btn_picture).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for any openable image through a system chooser; the main activity gets the
                // answer under the request code below.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // The chosen image comes back to the main activity's onActivityResult under
                // request code RC_PLAYLIST_PICTURE.
                ApplicationSingleton.getMainActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), MainActivity.RC_PLAYLIST_PICTURE );
            }
        });

        // A long press removes the custom poster: it drops the bitmap, shows the default picture,
        // clears each item's poster link and deletes the stored file.
        mPlaylistView.findViewById(R.id.btn_picture).setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                mPlaylistBitmap=null;
                // Marked as changed with a null bitmap, so the next storePlaylist sends
                // poster_needupdate "true" and no "poster" field.
                mPlaylistBitmapUpdated=true;

                ((ImageView)mPlaylistView.findViewById(R.id.playlist_poster)).setImageBitmap( SystemUtil.ressourceToBitmap(R.drawable.playlist_pic) );
                try {
                    for(int i=0; i<mPlaylistAdapter.size(); i++) {
                        mPlaylistAdapter.get(i).put("szUrlPosterGroup", "");
                    }
                    // Saved before the file is deleted, so the stored items no longer point at it.
                    saveCurrentPlaylist();

                    ContextWrapper cw = new ContextWrapper(ApplicationSingleton.getContext());
                    File directory = cw.getDir(PATH_POSTER, Context.MODE_PRIVATE);
                    // Same file name that onEvent(HomeCastEvent) and setAsPlaylist write, so the
                    // custom poster of the current queue is the one removed.
                    File path = new File(directory, mszCurrentStoreQueue +".jpg");
                    if( path.exists() ) path.delete();

                    getSingleton().updatePlaylist();
                }
                catch( JSONException e ) {}
                // Returning true consumes the long press, so no ordinary click (picture picker)
                // follows it.
                return true;
            }
        });

        mPlaylistView.findViewById(R.id.btn_cast).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Pauses local playback, then hands the whole queue to CastManager starting at
                // index 0; the array holds the adapter's own item objects.
                Player.getSingleton().pause();
                JSONArray array = new JSONArray();

                for(int i=0; i<mPlaylistAdapter.size(); i++) {
                    array.put(mPlaylistAdapter.get(i) );
                }
                CastManager.getSingleton().castArray( array, 0 );
            }
        });

        // Change animations are turned off so notifyDataSetChanged redraws rows without a
        // cross-fade.
        mPlaylistAdapterView = mPlaylistView.findViewById(R.id.queue_recyclerview);
        ((SimpleItemAnimator) mPlaylistAdapterView.getItemAnimator()).setSupportsChangeAnimations(false);
        mPlaylistAdapterView.setAdapter(mPlaylistAdapter);
        mPlaylistAdapterView.setLayoutManager(new LinearLayoutManager(ApplicationSingleton.getSingleton().getApplicationContext()));
        // The title is the playlist format string filled with the current item count, for example
        // 12 items gives that string with 12.
        mszPlaylistFormatName = ApplicationSingleton.getMainActivity().getResources().getString(R.string.playlist);
        ((Toolbar)mPlaylistView.findViewById(R.id.toolbar)).setTitle(String.format(mszPlaylistFormatName, mPlaylistAdapter.size()));

        // Drag and swipe gestures on the list are handled by SimpleItemTouchHelperCallback working
        // on the same adapter.
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(mPlaylistAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mPlaylistAdapterView);
        initEventBus();
    }

    /**
     * Returns the current name, which can be "" when none was set.
     */
    public String getQueueName() {
        return mszPlaylistName;
    }

    public void show() {
        mPage.show(true);
    }

    public View getView() {
        return mPlaylistView;
    }

    /**
     * Shown while storePlaylist runs; disabling save keeps a second upload from starting before
     * the response, and both response listeners call hideWait.
     */
    public void showWait()
    {
        mPlaylistView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        mPlaylistView.findViewById(R.id.btn_save).setAlpha(0.25f);
        mPlaylistView.findViewById(R.id.btn_save).setEnabled(false);
    }

    public void hideWait()
    {
        mPlaylistView.findViewById(R.id.btn_save).setAlpha(1);
        mPlaylistView.findViewById(R.id.btn_save).setEnabled(true);
        mPlaylistView.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Guarded because EventBus throws when an object registers twice, and both create() and
     * resume() call this.
     */
    public void initEventBus() {
        if( !EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    public void releaseEventBus() {
        if( EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    /**
     * Refreshes title, name, genre and button states; returns at once before create(). The work is
     * posted with runOnUiThread, so callers on any thread may use it.
     */
    public void updatePlaylist() {
        if( !Define.isset(mPlaylistView) ) return;
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Toolbar)mPlaylistView.findViewById(R.id.toolbar)).setTitle(String.format(mszPlaylistFormatName,mPlaylistAdapter.size()));
                ((TypeFacedTextView)mPlaylistView.findViewById(R.id.playlist_name)).setText(  Define.nonil(mszPlaylistName, ApplicationSingleton.getString(R.string.szCurrentPlayList) ) );
                ((TypeFacedTextView)mPlaylistView.findViewById(R.id.playlist_genre)).setText( Define.nonil(mszGroupGenreName, ApplicationSingleton.getString(R.string.szCurrentPlayListGenre) ) );

                // With no items every action is disabled; with items, select all and save come
                // back and cast comes back only if CastManager can cast, otherwise it keeps its
                // earlier state.
                if (mPlaylistAdapter.size() == 0) {

                    ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_select_all)).setAlpha(0.5f);
                    ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_save)).setAlpha(0.5f);
                    ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_delete)).setAlpha(0.5f);
                    ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_cast)).setAlpha(0.5f);

                    ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_select_all)).setEnabled(false);
                    ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_save)).setEnabled(false);
                    ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_delete)).setEnabled(false);
                    ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_cast)).setEnabled(false);
                }
                else
                {
                    ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_select_all)).setAlpha(1f);
                    ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_save)).setAlpha(1f);

                    ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_select_all)).setEnabled(true);
                    ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_save)).setEnabled(true);
                    if ( CastManager.getSingleton().canCast()) {
                        ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_cast)).setAlpha(1f);
                        ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_cast)).setEnabled(true);
                    }
                }

                // logged off: saving is not available
                if( miLoginState== LoginEvent.USER_LOGOUT) {
                    ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_save)).setAlpha(0.5f);
                    ((MaterialIconView) mPlaylistView.findViewById(R.id.btn_save)).setEnabled(false);
                }
            }
        });
    }

    /**
     * Sums the "selected" fields on the UI thread, counting items without the field as 0;
     * selections 1, 0 and missing give 1, which enables delete.
     */
    public void updateSelected() {
        if( !Define.isset(mPlaylistView) ) return;
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int icount = 0;
                int i;
                try {
                    for(i=0; i<mPlaylistAdapter.size(); i++) {
                        if( !mPlaylistAdapter.get(i).isNull("selected")) {
                            icount+= mPlaylistAdapter.get(i).getInt("selected");
                        }
                    }
                } catch (JSONException e) {
                    Notific.getSingleton().error(e.getMessage());
                }
                if( icount>0) {
                    ((MaterialIconView)mPlaylistView.findViewById(R.id.btn_delete)).setAlpha(1f);
                    ((MaterialIconView)mPlaylistView.findViewById(R.id.btn_delete)).setEnabled(true);
                }
                else
                {
                    // With nothing selected the select-all toggle is reset, so its next press
                    // selects all instead of clearing.
                    mbSelectAll=0;
                    ((MaterialIconView)mPlaylistView.findViewById(R.id.btn_select_all)).setIcon(MaterialDrawableBuilder.IconValue.CHECKBOX_BLANK_OUTLINE);
                    ((MaterialIconView)mPlaylistView.findViewById(R.id.btn_delete)).setAlpha(0.5f);
                    ((MaterialIconView)mPlaylistView.findViewById(R.id.btn_delete)).setEnabled(false);
                }
            }
        });
    }

    /**
     * Sets every item's selection to 0 and refreshes the buttons; each enqueue calls it, so old
     * and new items all start unselected.
     */
    void clearSelected()
    {
        int i;
        try {
            for(i=0; i<mPlaylistAdapter.size(); i++) {
                mPlaylistAdapter.get(i).put("selected", 0);
            }
        }
        catch(JSONException e) {
            Notific.getSingleton().error(e.getMessage());
        }
        updateSelected();
    }

    void deleteSelected()
    {
        int i;
        int selected;
        int icount=0;
        try {
            for(i=0; i<mPlaylistAdapter.size(); i++) {
                selected = 0;
                if( !mPlaylistAdapter.get(i).isNull("selected")) {
                    selected = mPlaylistAdapter.get(i).getInt("selected");
                }
                if (selected == 1) {
                    // Removing at i shifts later items down by one, so i is stepped back to test
                    // the same index again. With selections 1, 1, 0: i=0 removes, back to 0,
                    // removes again, and index 0 then holds the unselected item.
                    mPlaylistAdapter.remove(i);
                    icount++;
                    i--;
                }
            }
            // Renumbers "pos" to 0..size-1 so positions stay in sequence after the removals.
            for(i=0; i<mPlaylistAdapter.size(); i++) {
                mPlaylistAdapter.get(i).put("pos", i );
            }
        }
        catch(JSONException e) {
            Notific.getSingleton().error(e.getMessage());
        }
        // Rows are redrawn only when something was removed; updatePlaylist still runs every time
        // so the title count and buttons follow the new size.
        if( icount>0) {
            updateSelected();
            mPlaylistAdapter.notifyDataSetChanged();
        }
        updatePlaylist();
    }

    /**
     * True while a storage key is set, whether or not the queue holds items.
     */
    public boolean isLoaded() {
        return Define.isset( mszCurrentStoreQueue );
    }

    public boolean enqueueList( String jsonInput ) {
        return enqueueList( jsonInput, false, false );
    }

    public boolean enqueueList( String jsonInput, boolean bShowMessage ) {
        return enqueueList( jsonInput, bShowMessage, false );
    }

    /**
     * Parses a JSON array of item objects and appends each one. With bResetUuid each item gets a
     * fresh uuid: a random UUID with its four dashes removed, 32 hex characters.
     */
    public boolean enqueueList( String jsonInput, boolean bShowMessage, boolean bResetUuid ) {
        try {
            JSONArray array = new JSONArray(jsonInput);
            JSONObject element;
            boolean bFull = false;
            for(int i=0; i<array.length(); i++) {
                // The limit is checked per item. When the queue fills partway, the items already
                // added stay and are shown, an error is shown and false is returned.
                if( mPlaylistAdapter.size()>=miMaxSize )
                {
                    Notific.getSingleton().error( String.format( ApplicationSingleton.getString(R.string.szErrorPlayListLimit), miMaxSize ) );
                    bFull = true;
                    break;
                }
                element = array.getJSONObject(i);
                if( bResetUuid ) element.put( "uuid", UUID.randomUUID().toString().replace("-", ""));
                // "pos" is the size before the add, so items arriving on a queue of 5 get 5, 6, 7
                // and so on.
                element.put( "pos", mPlaylistAdapter.size() );
                element.put( "state", 1 );
                element.put( "szQueue", mszPlaylistName );
                mPlaylistAdapter.add( element );
            }
            // The refresh is posted to the main thread; with bShowMessage the message shows the
            // raw JSON text passed in.
            if( Define.isset(mPlaylistAdapter)) {
                if( bShowMessage ) Notific.getSingleton().message( String.format( ApplicationSingleton.getString(R.string.playlist_enqueue), jsonInput ));
                ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearSelected();
                        updatePlaylist();
                    }
                });
            }
            // True only when every item fit under the cap.
            return !bFull;
        }
        catch( JSONException e ) {
            // On malformed JSON the parser error is shown and false returned; items added before
            // the bad one stay in the adapter.
            Notific.getSingleton().error(e.getMessage());
        }
        return false;
    }

    public boolean enqueueSong(String jsonInput) {
        return enqueueSong( jsonInput, false );
    }

    /**
     * Adds one item. It always gets a new uuid, "szQueue" is set to the current queue name and
     * "szHomeCast" to the current HomeCast. The UI refresh is posted to the main thread.
     */
    public boolean enqueueSong( String jsonInput, boolean bShowMessage ) {
        try {
            // Refused at once when the queue already holds miMaxSize items, with the limit shown
            // in the error text.
            if( mPlaylistAdapter.size()>=miMaxSize )
            {
                Notific.getSingleton().error( String.format( ApplicationSingleton.getString(R.string.szErrorPlayListLimit), miMaxSize ) );
                return false;
            }
            JSONObject song = new JSONObject(jsonInput);
            song.put( "pos", mPlaylistAdapter.size() );
            song.put( "uuid", UUID.randomUUID().toString().replace("-", ""));
            song.put( "szQueue", mszPlaylistName );
            // Also records which HomeCast the main activity reports as current when the item is
            // added.
            song.put( "szHomeCast", ((MainActivity)ApplicationSingleton.getMainActivity()).getCurrentHomeCastUuid() );
            song.put( "state", 1 );
            // Name used in the enqueue message when the item has no "szName".
            String szMessage = "Unknowned";
            if( !song.isNull("szName")) szMessage = song.getString("szName");
            mPlaylistAdapter.add(song);
            if( bShowMessage ) Notific.getSingleton().message( String.format( ApplicationSingleton.getString(R.string.playlist_enqueue), szMessage ));

            ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearSelected();
                    updatePlaylist();
                }
            });
            return true;
        }
        catch( JSONException e ) {
           Notific.getSingleton().error(e.toString());
        }
        return false;
    }

    /**
     * Replaces the adapter contents with the queue stored in preferences under userUuid_mode. The
     * returned promise is already resolved with "" and does not fail. When a poster JPEG with that
     * key exists it is loaded and shown, which needs the view from create().
     */
    public Promise loadCurrentPlaylist( String userUuid, String currentMode ) {
        final DeferredObject cDeferred = new DeferredObject();
        String        buffer;
        mszCurrentStoreQueue = userUuid+"_"+currentMode;
        buffer = PreferenceUtil.getSharedPreferenceString(mszCurrentStoreQueue, "");
        // Cleared even when nothing is stored, so a key without data leaves an empty queue.
        mPlaylistAdapter.clear();
        if( Define.isset(buffer) ) {
            // Goes through enqueueList, so stored items are stamped with "pos", "state" and
            // "szQueue" again and the size cap still applies.
            enqueueList( buffer, false );

            try {
                ContextWrapper cw = new ContextWrapper(ApplicationSingleton.getContext());
                File directory = cw.getDir(PATH_POSTER, Context.MODE_PRIVATE);
                File path = new File(directory, mszCurrentStoreQueue+".jpg");
                if( path.exists() ) {
                    mPlaylistBitmap = ImageUtil.loadFromUri(Uri.fromFile(path));
                    ((ImageView)mPlaylistView.findViewById(R.id.playlist_poster)).setImageBitmap(mPlaylistBitmap);
                }
            }
            catch( IOException e ) {}

        }
        return cDeferred.resolve("");
    }

    /**
     * Fetches the user's queue with the server's load-user-playlist command and replaces the
     * adapter contents. The promise resolves after the items are queued and rejects with the JSON
     * error text, or with "" when the request fails.
     */
    public Promise loadCurrentPlaylist() {
        final DeferredObject cDeferred = new DeferredObject();
        Volley.newRequestQueue(ApplicationSingleton.getSingleton().getActivity());
        String      url;
        mbLoadedCurrent = true;
        mszUserId = ApplicationSingleton.getSingleton().getUserUuid();
        // Cleared before the request, so the list is empty while waiting and stays empty if the
        // request fails.
        mPlaylistAdapter.clear();
        url = Pager.getSingleton().getRootUrl() +ApplicationSingleton.getResources().getString(R.string.szUrlQuery)+ "?command=load-user-playlist&user_uuid=" + ApplicationSingleton.getSingleton().getUserUuid();
        ApplicationSingleton.getSingleton().httpQueryJSON(url).
                done(new DoneCallback<JSONObject >() {
                    @Override
                    public void onDone( JSONObject myResult ) {
                        try {
                            // The name changes only when "infos" carries "szName"; a response
                            // without an "infos" object throws and rejects the promise.
                            if (!myResult.getJSONObject("infos").isNull("szName"))
                                mszPlaylistName = myResult.getJSONObject("infos").getString("szName");
                            if( !myResult.isNull("queue")) enqueueList( myResult.getJSONArray("queue").toString(), false );
                            cDeferred.resolve("");
                        }

                        catch( JSONException e ) {
                            cDeferred.reject(e.getMessage());
                        }
                    }
                }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String result ) {
                cDeferred.reject("");
            }
        });
        return cDeferred.promise();
    }

    /**
     * Saves the queue and its metadata, then empties the in-memory queue and the key so isLoaded()
     * turns false; restorePlayList reads back the same keys.
     */
    public void memPlayList() {
        saveCurrentPlaylist();
        PreferenceUtil.setSharedPreferenceString( "current_playlist", mszCurrentStoreQueue);
        PreferenceUtil.setSharedPreferenceString( "current_playlist_name", mszPlaylistName);
        PreferenceUtil.setSharedPreferenceString( "current_playlist_genre", mszGroupGenreName);
        PreferenceUtil.setSharedPreferenceInt( "current_playlist_confidentiality", miCurrentPlayListConfidentiality);
        PreferenceUtil.setSharedPreferenceBoolean( "current_playlist_bitmap_updated", mPlaylistBitmapUpdated );
        mPlaylistAdapter.clear();
        // Cleared after saving because saveCurrentPlaylist writes nothing while the key is unset.
        mszCurrentStoreQueue="";
    }

    /**
     * Reads the key and the metadata, then reloads the items stored under that key; when nothing
     * is stored the adapter keeps its current items.
     */
    public void restorePlayList() {
        // load current playlist
        mszCurrentStoreQueue = PreferenceUtil.getSharedPreferenceString( "current_playlist", "");
        mszPlaylistName      = PreferenceUtil.getSharedPreferenceString( "current_playlist_name", "");
        mszGroupGenreName    = PreferenceUtil.getSharedPreferenceString( "current_playlist_genre", "");
        miCurrentPlayListConfidentiality     = PreferenceUtil.getSharedPreferenceInt( "current_playlist_confidentiality", 0);
        mPlaylistBitmapUpdated = PreferenceUtil.getSharedPreferenceBoolean( "current_playlist_bitmap_updated", false );

        String buffer = PreferenceUtil.getSharedPreferenceString( mszCurrentStoreQueue, "");

        if( Define.isset(buffer)) {
            mPlaylistAdapter.clear();
            enqueueList(buffer, false);
        }
    }

    /**
     * Re-registers for events and, on the UI thread, restores the queue only when a current key
     * was saved.
     */
    public void resume() {
        initEventBus();
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // load current playlist
                String buffer = PreferenceUtil.getSharedPreferenceString("current_playlist", "");
                if( Define.isset(buffer) ) {
                    mszCurrentStoreQueue=buffer;
                    restorePlayList();
                }
            }
        });
    }

    /**
     * Saves before clearing the key because saveCurrentPlaylist writes nothing without one; after
     * that no events arrive until initEventBus runs again.
     */
    public  void release() {
        // store current playlist
        saveCurrentPlaylist();
        mszCurrentStoreQueue=null;
        releaseEventBus();
    }

    /**
     * Stores the adapter's JSON under the current key and the metadata under fixed
     * current_playlist_* keys. With key "u1_music" the items go under "u1_music" and the text
     * "u1_music" goes under "current_playlist".
     */
    public void saveCurrentPlaylist() {
        if( Define.isset(mszCurrentStoreQueue) ) {
            PreferenceUtil.setSharedPreferenceString(mszCurrentStoreQueue, mPlaylistAdapter.getJSonString());
            PreferenceUtil.setSharedPreferenceString( "current_playlist", mszCurrentStoreQueue);
            PreferenceUtil.setSharedPreferenceString( "current_playlist_name", mszPlaylistName);
            PreferenceUtil.setSharedPreferenceString( "current_playlist_genre", mszGroupGenreName );
            PreferenceUtil.setSharedPreferenceInt( "current_playlist_confidentiality", miCurrentPlayListConfidentiality);
            PreferenceUtil.setSharedPreferenceBoolean( "current_playlist_bitmap_updated", mPlaylistBitmapUpdated );
        }
    }

    /**
     * Posts the queue as form fields to the store-playlist command with the user's sid. Success
     * clears the poster flag, saves locally and shows a message; failure shows the error or a
     * network message. Both end with hideWait.
     */
    public void storePlaylist()
    {
        showWait();
        // The upload goes through the app's one queue.
        RequestQueue queue = ApplicationSingleton.getSingleton().getRequestQueue();
        String      url;
        url = Pager.getSingleton().getRootUrl() +ApplicationSingleton.getResources().getString(R.string.szUrlQuery)+ "?command=store-playlist&user_uuid=" + ApplicationSingleton.getSingleton().mszTagCurrentUser ;

        StringRequest postRequest = new StringRequest(Request.Method.POST, url+"&sid="+ApplicationSingleton.getSingleton().getUserSid(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mPlaylistBitmapUpdated = false;
                        saveCurrentPlaylist();
                        Notific.getSingleton().message( String.format( ApplicationSingleton.getString(R.string.playlist_saved), mszPlaylistName ));
                        hideWait();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        String message =  error.getMessage();
                        // Falls back to the bad-internet text when the error has no message.
                        if( !Define.isset(message) || message.isEmpty()) message =  ApplicationSingleton.getResources().getString(R.string.szErrorBadInternet);
                        Notific.getSingleton().error(message);
                        hideWait();
                    }
                }
        ) {
            // Volley calls this when it builds the request body, so the fields are read at send
            // time, not when the request was created.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                int i;
                // Name, genre, confidentiality and poster go out only when a name is set; the
                // queue is sent in every case.
                if( Define.isset(mszPlaylistName)) {
                    params.put("name", mszPlaylistName);
                    params.put("genre", mszGroupGenreName);
                    params.put("confidentiality", String.format("%d", miCurrentPlayListConfidentiality));
                    params.put("poster_needupdate", mPlaylistBitmapUpdated ? "true" : "false");

                    // The image is sent only when there is a bitmap and it changed: resized with
                    // 512, compressed as JPEG at quality 100, then Base64 encoded with the DEFAULT
                    // flags, which wrap lines.
                    if( Define.isset(mPlaylistBitmap) && mPlaylistBitmapUpdated ) {
                        Bitmap reducTexture = ImageUtil.resizeBitmap( mPlaylistBitmap, 512);
                        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                        reducTexture.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
                        byte[] b = byteArrayBitmapStream.toByteArray();
                        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                        params.put("poster", encodedImage);
                    }
                }

                JSONArray array = new JSONArray();
                for(i=0; i<mPlaylistAdapter.size(); i++) {
                    array.put(mPlaylistAdapter.get(i) );
                }
                params.put("queue", array.toString());
                return params;
            }
        };
        // Arguments are an initial timeout of 0 ms, at most 1 retry and a backoff multiplier of 1.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1f));
        queue.add(postRequest);
    }

    /**
     * Replaces the queue with one given as JSON holding "infos" and "queue". The old poster file,
     * name and genre are cleared first, then name and genre come from the first queue item. When
     * infos has a poster URL, the image is downloaded, stored under the current key and linked
     * from every item.
     */
    public void setAsPlaylist( String input ) {
        try {
            ContextWrapper cw = new ContextWrapper(ApplicationSingleton.getContext());
            File directory = cw.getDir(PATH_POSTER, Context.MODE_PRIVATE);
            File path = new File(directory, mszCurrentStoreQueue + ".jpg");
            if( path.exists() ) path.delete();

            mPlaylistBitmap = null;
            ((ImageView) mPlaylistView.findViewById(R.id.playlist_poster)).setImageBitmap(SystemUtil.ressourceToBitmap(R.drawable.playlist_pic));
            mszPlaylistName = "";
            mszGroupGenreName = "";
            // Marked as changed so the next upload sends the new poster or, with none, the poster
            // reset.
            mPlaylistBitmapUpdated = true;
            updatePlaylist();

            JSONObject object = new JSONObject(input);

            JSONObject info = object.getJSONObject("infos");
            JSONArray array = object.getJSONArray("queue");

            // An empty "queue" array keeps the current items, while name and genre stay cleared.
            if( array.length()>0 ) {
                // getString throws when the first item lacks these fields, and the catch below
                // shows the error.
                mszPlaylistName = array.getJSONObject(0).getString("szPlaylistName");
                mszGroupGenreName = array.getJSONObject(0).getString("szGroupGenreName");
                // A replaced queue always starts as private.
                miCurrentPlayListConfidentiality = 0;
                mPlaylistAdapter.clear();
                enqueueList(array.toString(), false);
                updatePlaylist();
            }

            if( Define.isset(Define.nonilJson(info, "szUrlPoster", "") ) ) {

                Player.getSingleton().loadPosterUrl( Define.nonilJson(info, "szUrlPoster", "") ).done( new DoneCallback<Bitmap >() {
                    @Override
                    public void onDone( Bitmap result ) {
                        // Stored under the key current when the download finishes; when storing
                        // gives no URI, bitmap and items stay unchanged.
                        Uri    imageUri = ImageUtil.storeBitmap(result, PATH_POSTER, mszCurrentStoreQueue + ".jpg");
                        if( Define.isset(imageUri) ) {
                            mPlaylistBitmap=result;
                            final String  szUrlPoster=imageUri.toString();
                            ((ImageView) mPlaylistView.findViewById(R.id.playlist_poster)).setImageBitmap(result);
                            try {
                                for (int i = 0; i < mPlaylistAdapter.size(); i++) {
                                    mPlaylistAdapter.get(i).put("szUrlPosterGroup", szUrlPoster);
                                }
                            }
                            catch( JSONException e ) { }
                            saveCurrentPlaylist();
                            getSingleton().updatePlaylist();
                        }
                    }
                });
            }
        }
        catch( JSONException e ) {
            Notific.getSingleton().error(e.toString());
        }
    }

    /**
     * Marks the server queue as not loaded and puts back the default user id.
     */
    public void logOff() {
        mbLoadedCurrent = false;
        mszUserId = "1";
    }

    /**
     * Handles a picked picture: loads it, stores it as the poster file, marks it as changed,
     * points each item's "szUrlPosterGroup" at the file URI, then saves and refreshes. The if
     * covers the whole try, so other HomeCastEvent kinds are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HomeCastEvent event){
        if( event.miEvent == HomeCastEvent.PLAYLIST_PICTURE )
        try {
            Bitmap bitmap= ImageUtil.loadFromUri(Uri.parse(event.mszUrl));
            if( Define.isset(bitmap) ) {
                Uri    imageUri = ImageUtil.storeBitmap(bitmap, PATH_POSTER, mszCurrentStoreQueue + ".jpg");
                if( Define.isset(imageUri) ) {
                    mPlaylistBitmap=bitmap;
                    mPlaylistBitmapUpdated=true;
                    final String  szUrlPoster=imageUri.toString();
                    ((ImageView) mPlaylistView.findViewById(R.id.playlist_poster)).setImageBitmap(bitmap);
                    for (int i = 0; i < mPlaylistAdapter.size(); i++) {
                        mPlaylistAdapter.get(i).put("szUrlPosterGroup", szUrlPoster);
                    }
                    saveCurrentPlaylist();
                    getSingleton().updatePlaylist();
                }
            }
        }
        catch (IOException e ) { }
        catch(JSONException e) { }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginEvent event) {
        // USER_LOGOUT disables saving in updatePlaylist().
        miLoginState = event.miState;
        // The refresh runs at once so the save button follows the new login state.
        updatePlaylist();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CastEvent event) {

        // Only CAST_ENABLE with a non-empty queue turns cast on; other messages leave the button
        // as it is.
        if( event.miMessage== CastEvent.CAST_ENABLE)
        if( mPlaylistAdapter.size()>0 ) {

            mPlaylistView.findViewById(R.id.btn_cast).setAlpha(1);
            mPlaylistView.findViewById(R.id.btn_cast).setEnabled(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent( MediaEvent event ) {
        // These event codes redraw every row; code 31 from the Player class refreshes title and
        // buttons instead, and for that code mszData1 must not be null because equals is called on
        // it.
        if( event.miEvent == 3 ) mPlaylistAdapter.notifyDataSetChanged();
        if( event.miEvent == 4 ) mPlaylistAdapter.notifyDataSetChanged();
        if( event.miEvent == 6 ) mPlaylistAdapter.notifyDataSetChanged();
        if( event.miEvent == 7 ) mPlaylistAdapter.notifyDataSetChanged();
        if( event.miEvent == 100 ) mPlaylistAdapter.notifyDataSetChanged();
        if( event.miEvent == 31 && event.mszData1.equals(Player.class.toString()) ) getSingleton().updatePlaylist();
    }
}
