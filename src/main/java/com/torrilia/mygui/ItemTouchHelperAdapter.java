/*
 * Callbacks for a swiped-away or dragged list row, given its holder and positions.
 */
package com.torrilia.mygui;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemTouchHelperAdapter {

    void onItemDismiss(RecyclerView.ViewHolder viewHolder, int iPosition);

    void onItemMove(RecyclerView.ViewHolder viewHolder, int iFromPosition, int iToPosition);
}
