/*
 * Shows a centred popup window with a title and a list of PopupItemData, and returns a jdeferred2
 * promise for the user's choice. The layout is inflated from miLayout through the main activity,
 * and the list is filled by a PopupArrayAdapter. A tap on a row marks that entry as the only
 * default, resolves the promise with it and closes the window. Closing the window any other way
 * rejects the promise with null, which callers read as a cancel.
 */
package com.torrilia.mygui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

public class PopupItem {
    /**
     * Layout inflated for the popup body; it must contain the popupitem_head TextView and the
     * list_item ListView that create looks up.
     */
    int miLayout=R.layout.popupitem;
    /**
     * Kept as a field so the click listener can read the tapped row back from the list.
     */
    ListView mListView;

    public PopupItem() {
    }
    public PopupItem(int iLayout) {
        miLayout=iLayout;
    }

    public Promise create(String szTitle,List<PopupItemData> pDataList) {
        final DeferredObject cLoadDeferred = new DeferredObject();

        View contentView = ApplicationSingleton.getMainActivity().getLayoutInflater().inflate(miLayout,null);
        // WRAP_CONTENT in both directions sizes the window to the inflated layout.
        final PopupWindow popupWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setElevation(10);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(20f);
        }
        // A non-null background drawable lets outside touches dismiss the window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        //Outside touch properties
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // With Gravity.CENTER, the vertical offset of minus SystemUtil.dp2px(100) shifts the
        // window up from the screen centre.
        popupWindow.showAtLocation(contentView, Gravity.CENTER,0, -SystemUtil.dp2px(100));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {//reject with null means cancelled
                // The click handler resolves before it dismisses, so this check stops a chosen
                // item from also being rejected.
                if(cLoadDeferred.isPending()){
                    cLoadDeferred.reject(null);
                }
            }
        });
        TextView tv=(TextView) contentView.findViewById(R.id.popupitem_head);
        tv.setText(szTitle);

        mListView = (ListView )contentView.findViewById(R.id.list_item);
        PopupArrayAdapter adapter = new PopupArrayAdapter(ApplicationSingleton.getMainActivity(),R.layout.popupwindow_item_dark, pDataList);
        mListView.setAdapter(adapter);
        mListView.setClickable(true);
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PopupItemData cSel=(PopupItemData)mListView.getItemAtPosition(position);
                // Clearing every flag first leaves exactly one entry with mbDefault set, so the
                // next popup built on the same list shows the new choice in bold.
                for(int i=0;i<pDataList.size();i++){
                    pDataList.get(i).mbDefault = false;
                }
                // Indexing pDataList by position relies on the adapter keeping the list's order.
                pDataList.get(position).mbDefault = true;
                cLoadDeferred.resolve(cSel);
                popupWindow.dismiss();
            }
        });
        return cLoadDeferred.promise();

    }
}
