/*
 * Builds a pager page that lists the user's home casts and lets the user add one by uuid or QR
 * code, or remove one. The constructor inflates the layout and wires the HomeCastAdapter, row
 * taps, the back arrow and the add dialog. show registers the object on the default EventBus and
 * hide unregisters it, so onEvent acts only in between. Adding posts ADD_HOMECAST_UUID, which
 * onEvent answers with a get_homecast query; addLinkUser then runs a link_user query and finally
 * posts ADD_HOMECAST_JSON. The shared progress bar is shown when a request starts and hidden again
 * as the chain ends.
 */
package com.torrilia.mygui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrilia.mygui.pager.Pager;
import com.torrilia.mygui.pager.PagerLayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

public class HomeCastSelector {

	public PagerLayer		mPage = null;
	public View 			mHomeCastView = null;

	public HomeCastAdapter      mListAdapter = null;
	public RecyclerView         mListAdapterView = null;

	FloatingTextButton mbtAddHomecast;

	public HomeCastSelector() {
        mPage = new PagerLayer(ApplicationSingleton.getContext());
        mPage.init(674);
		mHomeCastView = ApplicationSingleton.getMainActivity().getLayoutInflater().inflate(R.layout.homecast_selector, null, false);
        mbtAddHomecast = (FloatingTextButton) mHomeCastView.findViewById(R.id.add_homecast);
        mPage.setView(mHomeCastView);
        mPage.setPager(Pager.getSingleton());
        mPage.create();
        // The page is created hidden; show() reveals it.
        mPage.hide(false);

        Toolbar toolbar = (Toolbar) mHomeCastView.findViewById(R.id.toolbar);
		toolbar.setTitle(ApplicationSingleton.getString(R.string.szHomeCastAvailable));
		((ProgressBar)mHomeCastView.findViewById(R.id.progressBar)).setVisibility(View.GONE);
		((ProgressBar)mHomeCastView.findViewById(R.id.progressBar)).getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

        // The adapter fills its rows from ApplicationSingleton.mHomeCastList by itself, so no data
        // is handed over here.
        mListAdapter = new HomeCastAdapter(ApplicationSingleton.getSingleton().getApplicationContext());
        mListAdapterView = ((RecyclerView) mHomeCastView.findViewById(R.id.queue_recyclerview));
        ((SimpleItemAnimator) mListAdapterView.getItemAnimator()).setSupportsChangeAnimations(false);
        mListAdapterView.setAdapter(mListAdapter);
        mListAdapterView.setLayoutManager(new LinearLayoutManager(ApplicationSingleton.getSingleton().getApplicationContext()));
        // A row tap posts LOAD_HOMECAST with that row's JSON; the position indexes the adapter's
        // mData as of its last getItemCount.
        mListAdapterView.addOnItemTouchListener(new RecyclerItemClickListener(ApplicationSingleton.getSingleton().getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                HomeCastAdapter.Data    pData =  mListAdapter.getAt(position);
                EventBus.getDefault().post(new HomeCastEvent(HomeCastEvent.LOAD_HOMECAST, pData.mHomeCast));
            }
        }));

		toolbar = (Toolbar) mHomeCastView.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Pager.getSingleton().getPage(mHomeCastView).hide(true);
			}
		});

        mHomeCastView.findViewById(R.id.add_homecast).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom view holds the uuid field and a progress container. The positive
                // button starts grey (0xFFcccccc) and turns green only when the field holds a full
                // uuid.
                final MaterialDialog pDialog = new MaterialDialog.Builder(ApplicationSingleton.getContext())
                        .title(R.string.szActionAddHomeCast)
                        .customView(R.layout.add_homecast, true)
                        .backgroundColor(Color.WHITE)
                        .titleColor(0xFF333333)
                        .contentColor(0xFFeeeeee)
                        .linkColor(0xFF37b24d)
                        .dividerColor(0xFF333333)
                        .positiveColor(0xFFcccccc)
                        .neutralColor(0xFF37b24d)
                        .negativeColor(0xFF37b24d)
                        .widgetColor(0xFFeeeeee)
                        .contentColor(0xFF333333)
                        .positiveText(R.string.szActionAdd)
                        .negativeText(R.string.szCancel)
                        .neutralText(R.string.szActionScanQRCode)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Posts the field text whatever its length; the colour change is
                                // only a hint and does not disable the button.
                                EventBus.getDefault().post(new HomeCastEvent(HomeCastEvent.ADD_HOMECAST_UUID, ((EditText)dialog.findViewById(R.id.homecastuuid)).getText().toString()));
                            }
                        })
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // onEvent here ignores SCAN_QR_CODE, so the scan is left to
                                // another subscriber; the empty string only fills the payload.
                                EventBus.getDefault().post(new HomeCastEvent(HomeCastEvent.SCAN_QR_CODE, ""));
                            }
                        })
                        .build();

                ((ProgressBar) pDialog.findViewById(R.id.progressBar)).getIndeterminateDrawable().setColorFilter(Color.parseColor("#37b24d"), PorterDuff.Mode.SRC_IN);
                ((FrameLayout) pDialog.findViewById(R.id.progressBarContainer)).setVisibility(View.GONE);
                ((EditText) pDialog.findViewById(R.id.homecastuuid)).addTextChangedListener(new MaskWatcher("########-####-####-####-############"));
                ((EditText) pDialog.findViewById(R.id.homecastuuid)).addTextChangedListener(new TextChangedListener<EditText>(((EditText) pDialog.findViewById(R.id.homecastuuid))) {
                    // The mask has 32 # slots and 4 dashes, so 8+4+4+4+12+4 gives 36 only when
                    // every slot is filled.
                    @Override
                    public void onTextChanged(EditText target, Editable s) {
                        // a complete UUID is 36 characters long
                        if (s.length() == 36 )
                            pDialog.getActionButton(DialogAction.POSITIVE).setTextColor(Color.parseColor("#37b24d"));
                        else
                            pDialog.getActionButton(DialogAction.POSITIVE).setTextColor(Color.parseColor("#cccccc"));
                    }
                });
                pDialog.show();
            }
        });
	}

	public void show() {
		// The check avoids the exception EventBus throws when the same subscriber registers twice.
		if (EventBus.getDefault().isRegistered(this) == false)
			EventBus.getDefault().register(this);
		mPage.show(true);
	}
	public void hide() {
		mPage.hide(true);
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Takes the get_homecast reply. A code of OK with a homecast object links the current user
	 * (mszTagCurrentUser) to that home cast's uuid through link_user; only if that request
	 * succeeds is ADD_HOMECAST_JSON posted. Any other code, or a missing code, homecast or uuid
	 * key, reports not found.
	 */
	public void addLinkUser(final JSONObject json) {
        try {
            if (json.getString("code").equals("OK")) {
                final JSONObject pHomeCast = json.getJSONObject("homecast");
                String szUrl = ApplicationSingleton.getString(R.string.szUrlRegister) + "link_user?user_uuid=" + ApplicationSingleton.getSingleton().mszTagCurrentUser + "&homecast=" + pHomeCast.getString("uuid");
                ApplicationSingleton.getSingleton().httpQueryJSON(szUrl).done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject result) {
                        // The link_user reply body is not read; reaching done is enough to post
                        // the home cast.
                        EventBus.getDefault().post(new HomeCastEvent(HomeCastEvent.ADD_HOMECAST_JSON, pHomeCast));
                        ((ProgressBar) mHomeCastView.findViewById(R.id.progressBar)).setVisibility(View.GONE);
                    }
                }).fail(new FailCallback<String>() {
                    @Override
                    public void onFail(String result) {
                        ((ProgressBar) mHomeCastView.findViewById(R.id.progressBar)).setVisibility(View.GONE);
                        Notific.getSingleton().error(ApplicationSingleton.getString(R.string.szErrorNetwork));
                    }
                });
            } else {
                ((ProgressBar) mHomeCastView.findViewById(R.id.progressBar)).setVisibility(View.GONE);
                Notific.getSingleton().error(ApplicationSingleton.getString(R.string.szActionHomeCastNotFound));
            }
        }catch(JSONException ignore){
            ((ProgressBar) mHomeCastView.findViewById(R.id.progressBar)).setVisibility(View.GONE);
            Notific.getSingleton().error(ApplicationSingleton.getString(R.string.szActionHomeCastNotFound));
        }

    }

	@Subscribe
	public void onEvent(final HomeCastEvent event) {
        // Codes without a case here (LOAD_HOMECAST, ADD_HOMECAST_JSON, SCAN_QR_CODE,
        // PLAYLIST_PICTURE) are ignored by this subscriber.
        switch (event.miEvent) {
			case HomeCastEvent.ADD_HOMECAST_UUID :
				((ProgressBar)mHomeCastView.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
                // mszUrl holds the uuid typed in the add dialog, appended as the homecast
                // parameter.
                String szUrl = ApplicationSingleton.getString(R.string.szUrlRegister) + "get_homecast?homecast="+event.mszUrl;
				ApplicationSingleton.getSingleton().httpQueryJSON(szUrl).done(new DoneCallback<JSONObject>() {
					@Override
					public void onDone(JSONObject result) {
						addLinkUser(result);
					}
				}).fail(new FailCallback<String>() {
					@Override
					public void onFail(String result) {
						((ProgressBar)mHomeCastView.findViewById(R.id.progressBar)).setVisibility(View.GONE);
						Notific.getSingleton().error(ApplicationSingleton.getString(R.string.szErrorNetwork));
					}
				});
				break;
			case HomeCastEvent.ADD_HOMECAST_QRCODE :
				((ProgressBar)mHomeCastView.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
                // A scanned URL goes out as the url parameter after SystemUtil.base64UrlEncode,
                // not as the homecast parameter; both replies go to addLinkUser.
                String szUrlQrCode = ApplicationSingleton.getString(R.string.szUrlRegister) + "get_homecast?url="+ SystemUtil.base64UrlEncode(event.mszUrl);
				ApplicationSingleton.getSingleton().httpQueryJSON(szUrlQrCode).done(new DoneCallback<JSONObject>() {
					@Override
					public void onDone(JSONObject result) {
						addLinkUser(result);
					}
				}).fail(new FailCallback<String>() {
					@Override
					public void onFail(String result) {
						((ProgressBar)mHomeCastView.findViewById(R.id.progressBar)).setVisibility(View.GONE);
						Notific.getSingleton().error(ApplicationSingleton.getString(R.string.szErrorNetwork));
					}
				});
				break;
			// mszUrl holds the uuid posted by the adapter's delete confirmation. The entry is
			// already gone from the shared list, and this request only hides the progress bar
			// afterwards, with no notice on either outcome.
			case HomeCastEvent.DELETE_HOMECAST_UUID : {
                ((ProgressBar) mHomeCastView.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
                String szUrlDelete = ApplicationSingleton.getString(R.string.szUrlRegister) + "unlink_user?user_uuid=" + ApplicationSingleton.getSingleton().mszTagCurrentUser + "&homecast=" + event.mszUrl;
                ApplicationSingleton.getSingleton().httpQueryJSON(szUrlDelete).done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject result) {
                        ((ProgressBar) mHomeCastView.findViewById(R.id.progressBar)).setVisibility(View.GONE);
                    }
                }).fail(new FailCallback<String>() {
                    @Override
                    public void onFail(String result) {
                        ((ProgressBar) mHomeCastView.findViewById(R.id.progressBar)).setVisibility(View.GONE);
                    }
                });
                break;
            }
        }
	}
}
