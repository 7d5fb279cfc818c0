/*
 * Adapts a list of PopupItemData to rows built from layoutResourceId, filling the TextView with id
 * item from mszValue. The default item is shown in bold.
 */
package com.torrilia.mygui;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PopupArrayAdapter extends ArrayAdapter<PopupItemData> {

    Context context;
    int layoutResourceId;
    List<PopupItemData> data = null;

    public PopupArrayAdapter(Context context, int layoutResourceId, List<PopupItemData> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.data = data;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reads the list passed to the constructor; position must lie within it.
        PopupItemData itemData = data.get(position);

        if (convertView == null) {
            // The context must be an Activity, or the cast throws ClassCastException. attachToRoot
            // is false because the list view adds the row itself; recycled rows skip inflation.
            convertView = ((Activity)context).getLayoutInflater().inflate(layoutResourceId, parent, false);
        }

        // The default value is wrapped in b tags and parsed as HTML, so "Yes" shows bold and any
        // markup inside it is interpreted. Other values are set as plain text. Both branches set
        // the text, so a recycled row keeps no stale value.
        if (itemData.mbDefault) {
            ((TextView) convertView.findViewById(R.id.item)).setText(Html.fromHtml(String.format("<b>%s</b>", itemData.mszValue)));
        } else {
            ((TextView) convertView.findViewById(R.id.item)).setText(itemData.mszValue);
        }

        return convertView;
    }
}
