/*
 * Item touch callback for the history list that allows swipes to the left or right but no drags. A
 * completed swipe asks the adapter's listener to delete the record at that row. Removing both the
 * stored record and the visible row is left to that listener.
 */
package com.galbevan.privacyindicator.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galbevan.privacyindicator.adapter.UsageHistoryAdapter;

/**
 * Deletes a history row swiped to either side, through the dialog that owns the list.
 */
public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    private final UsageHistoryAdapter adapter;

    public SwipeToDeleteCallback(UsageHistoryAdapter adapter, Context context) {
        // Drag directions of 0 turn reordering off; the swipe directions allow both sides.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Returning false also rejects any move.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The holder's current adapter position is how the listener picks the record.
        adapter.listener.removeRecordAt(viewHolder.getAdapterPosition());
    }
}
