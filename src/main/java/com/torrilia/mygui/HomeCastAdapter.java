/*
 * Shows the shared home cast list, ApplicationSingleton.mHomeCastList, in a RecyclerView with one
 * row per JSON entry: name, motto, poster and a delete button. Each time getItemCount is asked, it
 * copies the shared list into mData. It wraps each JSON object in a Data that also caches that
 * row's poster bitmap, and onBindViewHolder reads only from mData. Posters load asynchronously and
 * are shown only while the holder still shows the same Data. Deleting removes the entry from the
 * shared list, notifies the view and posts a DELETE_HOMECAST_UUID event carrying the entry's uuid.
 */
package com.torrilia.mygui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jdeferred2.DoneCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeCastAdapter extends RecyclerView.Adapter<HomeCastAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    private Context mContext;
    /**
     * Mirror of the shared list, realigned in getItemCount, in which each entry carries its own
     * poster cache.
     */
    private List<Data>  mData;

    public int miType;

    /**
     * Pairs one home cast JSON object with its poster. The bitmap starts null, so the first bind
     * installs the placeholder and starts the download.
     */
    public class Data {

        public JSONObject   mHomeCast;
        public Bitmap      mPosterBitmap = null;

        public Data(JSONObject itemHomeCast) {
            mHomeCast = itemHomeCast;
            mPosterBitmap = null;
        }
    }

    private Context getContext() {
        return mContext;
    }

    public HomeCastAdapter(Context context) {
        mContext = context;
        mData = new ArrayList<>();
    }

    /**
     * Returns the wrapper at a position as of the last getItemCount sync; a position outside mData
     * throws IndexOutOfBoundsException.
     */
    public Data getAt(int position) {
        return mData.get(position);
    }

    @Override
    public HomeCastAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View homeCastView = inflater.inflate(R.layout.item_homecast, parent, false);
        return new ViewHolder(homeCastView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final Data pData = mData.get(position);
        // Recording the bound entry lets the poster callback tell whether this holder has since
        // been rebound to another row.
        viewHolder.mpData = pData;
        // getString and getInt throw JSONException when a key is missing or has the wrong type.
        // The catch at the end then skips every later step, so a row lacking name, poid or
        // url_logo gets no new delete listener.
        try {
            ((TextView) viewHolder.itemView.findViewById(R.id.title)).setText(pData.mHomeCast.getString("name"));
            ((TextView) viewHolder.itemView.findViewById(R.id.motto)).setText(Define.nonil(pData.mHomeCast.optString("motto"), ApplicationSingleton.getContext().getString(R.string.szDefaultMotto)));

            // The delete button appears only for entries whose poid is 2; any other value hides it
            // and frees its space with GONE.
            if (pData.mHomeCast.getInt("poid") == 2)
                viewHolder.itemView.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
            else
                viewHolder.itemView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
            // A null cache means this Data was never bound or was just created in getItemCount.
            // The placeholder is cached at once, so a rebind while the download is pending takes
            // the else branch and does not start a second download.
            if (pData.mPosterBitmap == null) {
                pData.mPosterBitmap = SystemUtil.ressourceToBitmap(R.drawable.homecast_logo);
                ((ImageView) viewHolder.itemView.findViewById(R.id.poster)).setImageBitmap(pData.mPosterBitmap);
                String szCover = pData.mHomeCast.getString("url_logo");
                // When Define.isset rejects url_logo, the placeholder stays as the poster.
                if (Define.isset(szCover)) {
                    ApplicationSingleton.getSingleton().loadBitmap(szCover).done(new DoneCallback<Bitmap>() {
                        @Override
                        public void onDone(Bitmap result) {
                            // The downloaded bitmap replaces the placeholder in the cache, so
                            // later binds show it directly. The row shows it only while the
                            // holder is still bound to this entry.
                            pData.mPosterBitmap = result;
                            if (viewHolder.mpData == pData)
                                ((ImageView) viewHolder.itemView.findViewById(R.id.poster)).setImageBitmap(result);
                        }
                    });
                }
            } else
                ((ImageView) viewHolder.itemView.findViewById(R.id.poster)).setImageBitmap(pData.mPosterBitmap);

            // Set on every bind, so the listener captures this bind's pData and position.
            viewHolder.itemView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        new MaterialDialog.Builder(ApplicationSingleton.getContext())
                                .title(ApplicationSingleton.getString(R.string.szActionDetect))
                                .content(Html.fromHtml(ApplicationSingleton.getString(R.string.szActionDeleteHomeCast) + "<br/><b>" + pData.mHomeCast.getString("name") + "</b>"))
                                .backgroundColor(Color.WHITE)
                                .titleColor(0xFF333333)
                                .contentColor(Color.WHITE)
                                .linkColor(0xFF37b24d)
                                .dividerColor(0xFF333333)
                                .positiveColor(0xFF37b24d)
                                .negativeColor(0xFF37b24d)
                                .contentColor(0xFF333333)
                                .positiveText(android.R.string.ok)
                                .negativeText(R.string.szCancel)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    }
                                })
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        try {
                                            // Removes from the shared list, not from mData; the
                                            // next getItemCount realigns mData by comparing uuids
                                            // index by index.
                                            ApplicationSingleton.getSingleton().mHomeCastList.remove(position);
                                            notifyItemRemoved(position);
                                            // Rebinds every row so each delete listener captures
                                            // its position after the shift.
                                            notifyItemRangeChanged(0, ApplicationSingleton.getSingleton().mHomeCastList.size());
                                            // pData still holds the removed JSON object, so its
                                            // uuid can be read after removal; a missing uuid key
                                            // skips only this post.
                                            EventBus.getDefault().post(new HomeCastEvent(HomeCastEvent.DELETE_HOMECAST_UUID, pData.mHomeCast.getString("uuid")));
                                        } catch (JSONException ignore) {
                                        }
                                    }
                                })
                                .build().show();
                    } catch (JSONException ignore) {}
                }
            });
        }catch (JSONException ignore) {
        }
    }

    @Override
    public int getItemCount() {
        // Walks the shared list by index. A slot whose uuid differs gets a fresh Data, which drops
        // its cached poster; a matching slot keeps its Data; missing slots are appended. Example:
        // mData A,B,C and shared list A,C keeps A, replaces B with C, then trims the trailing C.
        int iIndex = 0;
        while (iIndex < ApplicationSingleton.getSingleton().mHomeCastList.size()) {
            JSONObject  pHomeCast = ApplicationSingleton.getSingleton().mHomeCastList.get(iIndex);
            if (mData.size() - 1 >= iIndex) {
                try {
                    // A JSONException reading either uuid leaves the old Data in that slot.
                    if (mData.get(iIndex).mHomeCast.getString("uuid").equals(pHomeCast.getString("uuid")) == false)
                        mData.set(iIndex, new Data(pHomeCast));
                } catch (JSONException ignore) {
                }
            } else
                mData.add(new Data(pHomeCast));
            iIndex++;
        }
        // Trims trailing entries so mData never holds more rows than the shared list.
        while (mData.size() > ApplicationSingleton.getSingleton().mHomeCastList.size())
            mData.remove(mData.size() - 1);
        return mData.size();
    }

    @Override
    public void onItemDismiss(RecyclerView.ViewHolder viewHolder, int position) {

    }

    @Override
    public void onItemMove(RecyclerView.ViewHolder viewHolder, int fromPosition, int toPosition) {

    }

    /**
     * mpData is compared by reference in the poster callback to detect recycling.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        // The entry last bound to this holder
        public Data mpData = null;

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }
}
