/*
 * Runs the normal linear layout and, when that pass fails with an index out of bounds, logs the
 * exception instead of crashing the app.
 */
package io.belnetia.common.ui;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that survives the "Inconsistency detected" IndexOutOfBoundsException which RecyclerView
 * throws when the adapter's items change during a layout pass.
 */
public class FixBugLinearLayoutManager extends LinearLayoutManager {

    public FixBugLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The failed pass is dropped for this frame and the children stay as they were until
            // the next layout pass.
            Log.w("FixBugLinearLayoutManager", "layout", e);
        }
    }
}
