/*
 * Shows a JSON array of items as a RecyclerView list, one uppercase name per row. A row marked
 * default is shown in bold. Tapping a row posts a JSONEvent on the EventBus that carries the
 * adapter's type string and that row's JSONObject, so subscribers get the structured item rather
 * than text. The swipe and move callbacks required by ItemTouchHelperAdapter do nothing here.
 */
package com.torrilia.mygui;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalsAdapter extends RecyclerView.Adapter<LocalsAdapter.ViewHolder> implements ItemTouchHelperAdapter {

  private Context mContext;
  public int miLayout;

  public JSONArray mpData = null;
  public String mszType = "";

  public LocalsAdapter(Context context, String szType, JSONArray pData) {
    mContext = context;
    mpData = pData;
    mszType = szType;
    // Without a layout argument, rows use the popup window item layout, which must contain a
    // TextView with id item.
    miLayout = R.layout.popupwindow_item;
  }

  public LocalsAdapter(Context context, String szType, JSONArray pData, int iLayout) {
    mContext = context;
    mpData = pData;
    mszType = szType;
    miLayout = iLayout;
  }

  private Context getContext() {
    return mContext;
  }

  @Override
  public LocalsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int iViewType) {
    View pConvertView = LayoutInflater.from(parent.getContext())
            .inflate(miLayout, parent, false);

    return new LocalsAdapter.ViewHolder(pConvertView);
  }

  /**
   * Dismissing a row does not change mpData.
   */
  @Override
  public void onItemDismiss(RecyclerView.ViewHolder viewHolder, int iPosition) {
  }

  /**
   * Moving a row does not reorder mpData.
   */
  @Override
  public void onItemMove(RecyclerView.ViewHolder viewHolder, int iFromPosition, int iToPosition) {
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    public String mszName = "";

    public int miValue = 0;

    public ViewHolder(View v) {
      super(v);
    }
  }



  @Override
  public void onBindViewHolder(final LocalsAdapter.ViewHolder holder, int position) {
    try {
      final View pConvertView = holder.itemView;

      final JSONObject pItem = mpData.getJSONObject(position);

      boolean bDefault = false;
      // isNull is true for a missing key as well as for a JSON null, so either case leaves the
      // default false.
      if (!pItem.isNull("default")) {
        bDefault = pItem.getBoolean("default");
      }

      String szValue = "Unknown value";
      if (!pItem.isNull("name")) {
        szValue = pItem.getString("name");
      }

      // Default rows are bolded through an HTML b tag. The name is not escaped, so markup in it is
      // interpreted.
      if (bDefault) {
        ((TextView) pConvertView.findViewById(R.id.item))
                .setText(Html.fromHtml(String.format("<b>%s</b>", szValue.toUpperCase())));
      } else {
        ((TextView) pConvertView.findViewById(R.id.item)).setText(szValue.toUpperCase());
      }

      // A new listener is set on every bind, replacing the one from the row this recycled view
      // showed before.
      holder.itemView.findViewById(R.id.item).setOnClickListener(new View.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(View v) {
                                                                     // we are storing the JSON and not TO STRING
                                                                     EventBus.getDefault().post(new JSONEvent(mszType, pItem));
                                                                   }
                                                                 }
      );

      return;
    } catch (JSONException pExcep) {
    }
  }

  @Override
  public int getItemCount() {
    // With no data set, the list shows zero rows.
    if (!Define.isset(mpData)) {
      return 0;
    }

    return mpData.length();
  }
}
