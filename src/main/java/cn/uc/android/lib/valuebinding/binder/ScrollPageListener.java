package cn.uc.android.lib.valuebinding.binder;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when a downward scroll shows the last row of a linear list, once per page:
 * the next request waits until the list has grown.
 */
public abstract class ScrollPageListener extends RecyclerView.OnScrollListener {
    private final RecyclerView.LayoutManager layoutManager;
    private int currentPage;
    private int requestedAt = -1;

    public ScrollPageListener(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int currentPage);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy <= 0 || !(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        int count = layoutManager.getItemCount();
        int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        if (last >= count - 1 && count > requestedAt) {
            requestedAt = count;
            onLoadMore(++currentPage);
        }
    }
}
