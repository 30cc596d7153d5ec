/*
 * Wraps another RecyclerView adapter so that header views show before its rows and footer views
 * after them, counting only views whose visibility is VISIBLE. Positions fall into three bands:
 * visible headers, then the wrapped rows shifted by the visible header count, then visible
 * footers. Header and footer rows get reserved negative view types that encode the view's list
 * index, so onCreateViewHolder can return the stored view in a HeaderFooterHolder. Every other
 * call is forwarded to the wrapped adapter, whose own view types must stay outside that range.
 * Visibility is read on every call, so hiding or showing a header shifts all later positions.
 */
package cn.uc.android.lib.valuebinding.headerfooter;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} wrapper that adds header views and footer views.
 */
public class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplies the rows between headers and footers; every call for those rows is forwarded here
     * with the position shifted.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped;

    /**
     * Header views in display order; entries that are not VISIBLE stay in the list but take no
     * position.
     */
    private List<View> headers;

    /**
     * Footer views in display order, skipped the same way as headers while not VISIBLE.
     */
    private List<View> footers;

    private Handler handler = new Handler(Looper.getMainLooper());

    private HeaderFooterAdapter(RecyclerView.Adapter<?> adapter) {
        this.headers = new ArrayList<>();
        this.footers = new ArrayList<>();
        this.wrapped = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
    }

    /**
     * The constructor is private, so this is the way to build the wrapper; the adapter is cast to
     * take plain ViewHolders so calls can be forwarded unchanged.
     */
    public static HeaderFooterAdapter wrap(RecyclerView.Adapter<?> adapter) {
        return new HeaderFooterAdapter(adapter);
    }

    public HeaderFooterAdapter addHeaders(List<View> headers) {
        for (View v : headers) {
            this.addHeader(v);
        }
        return this;
    }

    public HeaderFooterAdapter addFooters(List<View> footers) {
        for (View v : footers) {
            this.addFooter(v);
        }
        return this;
    }

    /**
     * Null and a view already in the list are ignored, so a header holds at most one slot.
     */
    public HeaderFooterAdapter addHeader(View header) {
        if (header != null && !headers.contains(header)) {
            this.headers.add(header);
        }
        return this;
    }

    public HeaderFooterAdapter addFooter(View footer) {
        if (footer != null && !footers.contains(footer)) {
            this.footers.add(footer);
        }
        return this;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types in (-20000, -10000] come from getItemViewType for headers as -10000 minus the list
        // index, e.g. type -10002 gives headers.get(2); footers use the next band the same way.
        if (viewType <= -10000 && viewType > -20000) {
            View view = headers.get(-10000 - viewType);
            return new HeaderFooterHolder(view);
        }
        if (viewType <= -20000 && viewType > -30000) {
            View view = footers.get(-20000 - viewType);
            return new HeaderFooterHolder(view);
        }
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Header and footer views are shown as given, so only wrapped rows are bound, at their
        // inner position.
        if (!isHeaderPosition(position) && !isFooterPosition(position)) {
            wrapped.onBindViewHolder(holder, toInnerPosition(position), payloads);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!isHeaderPosition(position) && !isFooterPosition(position)) {
            wrapped.onBindViewHolder(holder, toInnerPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return -10000 - visibleIndex(headers, position);
        } else if (isFooterPosition(position)) {
            // Footer index is the list index of the visible footer at this offset from the first
            // footer position, e.g. with 10 rows and 2 visible footers, position 9 is the second
            // visible footer.
            return -20000 - visibleIndex(footers, position - (getItemCount() - getFooterCount()));
        }
        int type = wrapped.getItemViewType(toInnerPosition(position));
        // A wrapped type in the reserved band would be read back as a header or footer index in
        // onCreateViewHolder, so it is rejected here.
        if (type <= -10000 && type >= -30000) {
            throw new IllegalStateException("Avoid using viewType less than -10000 and "
                    + "greater than -20000, they are reserved for headerView and footerView in "
                    + "RecyclerViewAdapterWrapper.");
        }
        return type;
    }

    @Override
    public long getItemId(int position) {
        // Header and footer ids reuse the numbers of their view types; wrapped rows keep their own
        // ids.
        if (isHeaderPosition(position)) {
            return -10000 - visibleIndex(headers, position);
        } else if (isFooterPosition(position)) {
            return -20000 - visibleIndex(footers, position - (getItemCount() - getFooterCount()));
        }
        return wrapped.getItemId(toInnerPosition(position));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The wrapped adapter never created header or footer holders, so lifecycle callbacks for
        // them are not forwarded.
        if (!(holder instanceof HeaderFooterHolder)) {
            wrapped.onViewRecycled(holder);
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // Header and footer holders get the base adapter's default answer.
        if (holder instanceof HeaderFooterHolder) {
            return super.onFailedToRecycleView(holder);
        } else {
            return wrapped.onFailedToRecycleView(holder);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof HeaderFooterHolder)) {
            wrapped.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof HeaderFooterHolder)) {
            wrapped.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        wrapped.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        wrapped.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // E.g. 5 wrapped rows, 2 visible headers and 1 visible footer give 8.
        return wrapped.getItemCount() + getHeaderCount() + getFooterCount();
    }

    public int getHeaderCount() {
        int count = 0;
        for (View v : headers) {
            // INVISIBLE and GONE both count as hidden here.
            if (v.getVisibility() == View.VISIBLE) {
                count ++;
            }
        }
        return count;
    }

    public int getFooterCount() {
        int count = 0;
        for (View v : footers) {
            if (v.getVisibility() == View.VISIBLE) {
                count ++;
            }
        }
        return count;
    }

    /**
     * Marks holders owned by the wrapper, so the callbacks above can tell them apart from wrapped
     * holders with instanceof.
     */
    private static class HeaderFooterHolder extends RecyclerView.ViewHolder {

        private HeaderFooterHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The list index of the n-th VISIBLE view, e.g. n=0 with a GONE first header gives 1.
     */
    private static int visibleIndex(List<View> views, int n) {
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i).getVisibility() == View.VISIBLE && n-- == 0) {
                return i;
            }
        }
        // Reached when n is not less than the number of visible views.
        throw new IndexOutOfBoundsException();
    }

    private int toInnerPosition(int position) {
        // With 2 visible headers, outer position 5 maps to wrapped position 3.
        return position - getHeaderCount();
    }

    public boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    public boolean isFooterPosition(int position) {
        // Footers take the last getFooterCount positions, e.g. position 6 alone when there are 7
        // rows and 1 visible footer.
        return position >= getItemCount() - getFooterCount();
    }

}
