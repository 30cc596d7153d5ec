/*
 * Abstract RecyclerView scroll listener; a subclass implements onLoadMore, which takes a page
 * number, to load the next page of rows.
 */
package cn.uc.android.lib.valuebinding.binder;

import androidx.recyclerview.widget.RecyclerView;

/** Hears a list's scrolls for its next page; the binding makes one only for a load-more listener, which nothing sets. */
public abstract class ScrollPageListener extends RecyclerView.OnScrollListener {

    public ScrollPageListener(RecyclerView.LayoutManager layoutManager) {
    }

    public abstract void onLoadMore(int currentPage);
}
