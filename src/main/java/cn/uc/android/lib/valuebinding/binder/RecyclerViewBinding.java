/*
 * Builds a RecyclerView setup and returns a binding whose setValue feeds the adapter: a List
 * replaces all rows, while a DataChange inserts, appends, updates or deletes. Builder.build
 * attaches a layout manager, a BindingAdapter (wrapped in HeaderFooterAdapter when headers or
 * footers exist), and optional scroll and decoration hooks. The binding's consumer calls
 * applyData, which edits the adapter's own list but notifies the outer adapter. Each viewType is
 * also the layout resource inflated for it: ItemViewBinder runs once per new holder and DataBinder
 * on every bind. With a KeyProvider, the adapter tracks key positions and last-bound holders so
 * single items can be found.
 */
package cn.uc.android.lib.valuebinding.binder;

import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.uc.android.lib.valuebinding.headerfooter.HeaderFooterAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RecyclerView 数据绑定类
 */
public class RecyclerViewBinding extends ViewValueBinding<RecyclerView, Object> {
    /**
     * Set by build only when the adapter was wrapped; otherwise null.
     */
    private HeaderFooterAdapter headerFooterAdapter;
    private ScrollPageListener scrollListener;

    /**
     * With no provider, the superclass constructor passes a non-null initialData straight to the
     * consumer. The adapter is therefore filled and notified before build returns.
     */
    private RecyclerViewBinding(RecyclerView view, Collection initialData, ValueConsumer<Object> consumer) {
        super(view, initialData, null, consumer);
    }

    public void setHeaderFooterAdapter(HeaderFooterAdapter headerFooterAdapter) {
        this.headerFooterAdapter = headerFooterAdapter;
    }

    /**
     * Called from onBindViewHolder on every bind, with the item and its index in the data list,
     * not counting header rows.
     */
    public interface DataBinder<T> {
        void onBindData(RecyclerView recyclerView, BindingTarget itemTarget, T data, int position);
    }

    /**
     * Called once per created holder, before click listeners are attached, so it can set up views
     * that don't depend on the item.
     */
    public interface ItemViewBinder {
        void onBindView(RecyclerView recyclerView, ItemTarget itemTarget);
    }

    public interface ViewFinder {
        <V extends View> V findView(int viewId);

        View getItemView();

        default <V extends View> V getView(int viewId) {
            return findView(viewId);
        }

        default View getView() {
            return getItemView();
        }
    }

    /**
     * setValue routes a value through the holder's auto-created binding for that view id, using
     * BinderRegistry's default consumer.
     */
    public interface BindingTarget extends ViewFinder {
        <DataType> void setValue(int viewId, DataType value);

        default <DataType> void bind(int viewId, DataType value) {
            setValue(viewId, value);
        }

        default void setText(int viewId, CharSequence text) {
            setValue(viewId, text);
        }
    }

    public interface ItemTarget extends ViewFinder {
    }

    public static class Builder {
        private RecyclerView recyclerView;
        /**
         * Passed as the binding's initial value in build; the empty default still triggers one
         * full refresh.
         */
        private Collection data = Collections.emptyList();
        private List<View> headers = new ArrayList<>();
        private List<View> footers = new ArrayList<>();
        private RecyclerView.LayoutManager layoutManager;
        /**
         * Keyed by viewType. onCreateViewHolder inflates that same number as a layout resource, so
         * each key must be a layout id.
         */
        private SparseArray<ItemViewBinder> itemViewBinders = new SparseArray<>(1);
        private KeyProvider keyProvider;
        private SparseArray<DataTypeTeller> dataTypeTellers = new SparseArray<>(1);
        private SparseArray<DataBinder> dataBinders = new SparseArray<>(1);
        private OnItemClickListener clickListener;
        private OnItemLongClickListener longClickListener;
        private OnLoadMoreListener loadMoreListener;
        private RecyclerView.ItemDecoration itemDecoration;

        public Builder recyclerView(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            return this;
        }

        /**
         * Only one header is kept: a second call replaces the first in slot 0. visible only sets
         * the header's visibility.
         */
        public Builder addHeader(View headerView, boolean visible) {
            // A null view is ignored and any existing header is kept.
            if (headerView != null) {
                if (headers.isEmpty()) {
                    headers.add(headerView);
                } else {
                    headers.set(0, headerView);
                }
                headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            return this;
        }

        public Builder layoutManager(RecyclerView.LayoutManager layoutManager) {
            this.layoutManager = layoutManager;
            return this;
        }

        public Builder itemDecoration(RecyclerView.ItemDecoration itemDecoration) {
            this.itemDecoration = itemDecoration;
            return this;
        }

        /**
         * Reusing a viewType replaces its view binder and data binder. A null teller leaves any
         * earlier teller for that type in place.
         */
        public <T> Builder bindItem(int viewType, ItemViewBinder viewBinder, DataBinder<T> dataBinder,
                                    DataTypeTeller<?> dataTypeTeller) {
            itemViewBinders.put(viewType, viewBinder);
            dataBinders.put(viewType, dataBinder);
            if (dataTypeTeller != null) {
                dataTypeTellers.put(viewType, dataTypeTeller);
            }
            return this;
        }

        public <T> Builder bindItem(int viewType, ItemViewBinder viewBinder, DataBinder<T> dataBinder) {
            return bindItem(viewType, viewBinder, dataBinder, null);
        }

        public <T> Builder bindItem(ItemSpec<T> spec) {
            return bindItem(spec.viewType(), spec.itemViewBinder(), spec.dataBinder(), spec.typeTeller());
        }

        public <T> Builder itemAdapter(ItemSpec<T> spec) {
            return bindItem(spec);
        }

        public <T> Builder keyProvider(KeyProvider<T> keyProvider) {
            this.keyProvider = keyProvider;
            return this;
        }

        public <T> Builder onItemClickListener(OnItemClickListener<T> clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public <T> Builder onItemLongClickListener(OnItemLongClickListener<T> longClickListener) {
            this.longClickListener = longClickListener;
            return this;
        }

        public RecyclerViewBinding build() {
            final RecyclerView view = this.recyclerView;
            if (view == null) {
                throw new IllegalStateException("RecyclerView cannot be null.");
            }

            // Turns off change animations, so notifyItemChanged from single-item updates redraws
            // the row in place.
            if (view.getItemAnimator() instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            }

            // With one viewType no teller is needed, since getItemViewType returns that type
            // directly. With two or more, the three tables must have equal sizes: for example, 2
            // binders, 2 data binders and 1 teller throws. Only the counts are compared here.
            if (itemViewBinders.size() > 1 &&
                    (itemViewBinders.size() != dataBinders.size() || itemViewBinders.size() != dataTypeTellers.size())) {
                throw new IllegalStateException("Must convert same count of ItemViewBinders/ItemDataBinders/ItemDataTypeTellers if there're more than one viewType");
            }

            if (layoutManager != null) {
                view.setLayoutManager(layoutManager);
            } else {
                view.setLayoutManager(new LinearLayoutManager(view.getContext()));
            }

            // The adapter shares the builder's SparseArrays rather than copies of them.
            final BindingAdapter adapter = new BindingAdapter();
            adapter.itemViewBinders = itemViewBinders;
            adapter.dataTypeTellers = dataTypeTellers;
            adapter.dataBinders = dataBinders;
            adapter.keyProvider = keyProvider;
            adapter.clickListener = clickListener;
            adapter.longClickListener = longClickListener;
            final RecyclerView.Adapter adapterWrapper;
            if (headers.isEmpty() && footers.isEmpty()) {
                adapterWrapper = adapter;
            } else {
                adapterWrapper = HeaderFooterAdapter.wrap(adapter).addHeaders(headers).addFooters(footers);
            }

            // Attached before the binding is created, because the binding's constructor
            // immediately dispatches the initial data into this adapter.
            view.setAdapter(adapterWrapper);
            RecyclerViewBinding binding = new RecyclerViewBinding(view, data,
                    value -> dispatchData(adapter, adapterWrapper, value));
            if (adapterWrapper instanceof HeaderFooterAdapter) {
                binding.setHeaderFooterAdapter((HeaderFooterAdapter) adapterWrapper);
            }

            if (loadMoreListener != null) {
                // Built with view.getLayoutManager() after setLayoutManager above, so it reads the
                // layout manager actually in use.
                binding.scrollListener = new ScrollPageListener(view.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int currentPage) {
                        loadMoreListener.onLoadMore(currentPage);
                    }
                };
                view.addOnScrollListener(binding.scrollListener);
            }

            if (itemDecoration != null) {
                view.addItemDecoration(itemDecoration);
            }

            return binding;
        }

        private static void dispatchData(BindingAdapter bindingAdapter, RecyclerView.Adapter<?> adapterWrapper,
                                         Object newData) {
            bindingAdapter.applyData(adapterWrapper, newData);
        }
    }

    /**
     * Keys index both keyPositions and keyHolders. With duplicate keys, the later position
     * overwrites the earlier, so only one of those items can be updated or deleted.
     */
    public interface KeyProvider<T> {
        String keyForData(T data);
    }

    public interface ItemSpec<T> {
        int viewType();

        ItemViewBinder itemViewBinder();

        DataBinder<T> dataBinder();

        DataTypeTeller<?> typeTeller();
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View itemView, T data, int position);
    }

    public interface OnItemLongClickListener<T> {
        boolean onItemLongClick(View itemView, T data, int position);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int currentPage);
    }

    /**
     * When several tellers accept the same item, the first one in ascending viewType order wins.
     */
    public interface DataTypeTeller<T> {
        boolean isDataForCurrentItem(T data);
    }

    /**
     * Serves as both the bind-time and create-time target. boundViews caches one auto binding per
     * view id, so repeated binds reuse it.
     */
    private static class BindingViewHolder extends RecyclerView.ViewHolder implements BindingTarget, ItemTarget {
        private SparseArray<ViewValueBinding> boundViews = new SparseArray<>();
        /**
         * Set only when a KeyProvider exists. applySingleChange reads it to check that the holder
         * still shows the key it was registered under.
         */
        private Object item;
        private RecyclerView recyclerView;

        private BindingViewHolder(RecyclerView recyclerView, View itemView) {
            super(itemView);
            this.recyclerView = recyclerView;
        }

        public void setItem(Object item) {
            this.item = item;
        }

        public Object getItem() {
            return item;
        }

        /**
         * Converts the outer adapter position to a data index by subtracting header rows: with one
         * header, adapter position 3 is data index 2. NO_POSITION (-1) stays negative, and the
         * click dispatchers reject it.
         */
        public int getDataPosition() {
            int position = getAdapterPosition();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof HeaderFooterAdapter) {
                HeaderFooterAdapter headerFooterAdapter = (HeaderFooterAdapter) adapter;
                position -= headerFooterAdapter.getHeaderCount();
            }
            return position;
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }

        @Override
        public <DataType> void setValue(int viewId, DataType value) {
            ViewValueBinding binding = getOrCreateBinding(viewId);
            binding.setValue(value);
        }

        /**
         * First checks an existing binding's view, then a view cached as a tag on the item view
         * under the same id, and only then searches the hierarchy, caching any hit as a tag.
         */
        @Override
        public <V extends View> V findView(int viewId) {
            // 多重判断加速findView
            ViewValueBinding binding = boundViews.get(viewId);
            if (binding != null) {
                return (V) binding.getView();
            } else {
                Object tagView = itemView.getTag(viewId);
                if (tagView != null && tagView instanceof View) {
                    return (V) tagView;
                }
                V view = itemView.findViewById(viewId);
                if (view != null) {
                    itemView.setTag(viewId, view);
                }
                return view;
            }
        }

        @Override
        public View getItemView() {
            return itemView;
        }

        /**
         * The binding is created with a null initial value, so the view's current value is read
         * through its provider. An id not found under the item view gives a null view, and the
         * registry lookup then throws NullPointerException. A view class with no consumer throws
         * IllegalArgumentException.
         */
        private ViewValueBinding getOrCreateBinding(int viewId) {
            ViewValueBinding binding = boundViews.get(viewId);
            if (binding == null) {
                View view = itemView.findViewById(viewId);
                binding = AutoBinder.bindView(view, null);
                boundViews.put(viewId, binding);
            }
            return binding;
        }
    }

    /**
     * Holds a blank Space for items no teller accepted; onBindViewHolder skips it.
     */
    private static class EmptyViewHolder extends RecyclerView.ViewHolder {

        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class BindingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private SparseArray<ItemViewBinder> itemViewBinders;
        private SparseArray<DataTypeTeller> dataTypeTellers;
        private SparseArray<DataBinder> dataBinders;
        private KeyProvider keyProvider;
        private OnItemClickListener clickListener;
        private OnItemLongClickListener longClickListener;
        /**
         * The adapter's own list: incoming lists are copied in, so later edits to the caller's
         * list don't change the rows.
         */
        private final List data = new ArrayList();
        /**
         * Key to index in data. It is rebuilt in full after head or indexed inserts and deletes,
         * and only extended on appends.
         */
        private final Map<String, Integer> keyPositions = new HashMap<>();
        /**
         * Key to the holder most recently bound for it. Holders are recycled, so an entry may
         * since show another item.
         */
        private final Map<String, BindingViewHolder> keyHolders = new HashMap<>();

        /**
         * A List or null replaces everything. A DataChange is applied by its type: 0 and 1 insert
         * at the top, 6 and 7 insert at index, 2 and 3 append, 4 and 5 update or delete by key.
         * Any other object throws.
         */
        private void applyData(RecyclerView.Adapter<?> adapter, Object newData) {
            // Null clears all rows, the same as an empty list.
            if (newData == null || newData instanceof List) {
                data.clear();
                if (newData != null) {
                    data.addAll((List) newData);
                }
                indexItems(data, true);
                adapter.notifyDataSetChanged();
                return;
            } else if (!(newData instanceof DataChange)) {
                throw new IllegalArgumentException("unsupported data type: " + newData);
            }

            DataChange change = (DataChange) newData;
            switch (change.type) {
                case 1: {
                    // list inserted at the top
                    data.addAll(0, (List) change.data);
                    indexItems(data, true);
                    // The start position is the outer adapter's extra rows, getItemCount() -
                    // data.size(), which is 0 with no wrapper. If the wrapper counts one header
                    // row, inserting 3 at the top starts at position 1.
                    adapter.notifyItemRangeInserted(adapter.getItemCount() - data.size(),
                            ((List) change.data).size());
                    break;
                }
                case 0: {
                    // single item inserted at the top
                    data.add(0, change.data);
                    indexItems(data, true);
                    adapter.notifyItemInserted(adapter.getItemCount() - data.size());
                    break;
                }
                case 6: {
                    // single item inserted at change.index
                    if (change.index < 0 || change.index > data.size()) {
                        throw new IllegalArgumentException("Invalid index " + change.index +
                                " for INSERT_SINGLE binding data, internal data list" +
                                " size=" + data.size());
                    }
                    data.add(change.index, change.data);
                    indexItems(data, true);
                    // Example: index 2 with one header row counted by the wrapper notifies
                    // position 3.
                    adapter.notifyItemInserted(adapter.getItemCount() - data.size() + change.index);

                    break;
                }
                case 7: {
                    // list inserted at change.index
                    if (change.index < 0 || change.index > data.size()) {
                        throw new IllegalArgumentException("Invalid index " + change.index +
                                " for INSERT_LIST binding data, internal data list" +
                                " size=" + data.size());
                    }
                    List listInsert = (List) change.data;
                    data.addAll(change.index, listInsert);
                    indexItems(data, true);
                    adapter.notifyItemRangeInserted(
                            adapter.getItemCount() - data.size() + change.index,
                            ((List) change.data).size());
                    break;
                }
                case 3: {
                    // list appended at the bottom
                    List insertList = (List) change.data;
                    // Read before the list grows, so it is the outer position of the first new
                    // row.
                    int positionStart = adapter.getItemCount();
                    // Called before addAll, so startPosition (data.size()) is still the old size:
                    // with 4 items, 2 appended keys map to 4 and 5.
                    indexItems(insertList, false);
                    data.addAll(insertList);
                    adapter.notifyItemRangeInserted(positionStart, insertList.size());
                    break;
                }
                case 2: {
                    // single item appended at the bottom
                    data.add(change.data);
                    if (keyProvider != null) {
                        // Only the new key is added; existing positions don't move on an append.
                        keyPositions.put(keyProvider.keyForData(change.data), data.size() - 1);
                    }
                    adapter.notifyItemInserted(adapter.getItemCount() - 1);
                    break;
                }
                default: {
                    // update (4) or delete (5) of a single item found by its key
                    applySingleChange(adapter, change, change.type);
                    break;
                }
            }
        }

        /**
         * Items are located only by key, so a KeyProvider is required. Null data, or a key with no
         * known position, is silently ignored.
         */
        private void applySingleChange(RecyclerView.Adapter<?> adapter, DataChange change, int changeType) {
            if (keyProvider == null) {
                throw new IllegalStateException("must convert an ItemDataKeyProvider for the RecyclerViewBinding " +
                        "for using UPDATE_SINGLE or DELETE_SINGLE");
            }
            if (change.data == null) {
                return;
            }
            //获取key
            String key = keyProvider.keyForData(change.data);
            if (key == null) {
                throw new IllegalStateException("ItemDataKeyProvider must not return null");
            }
            //获取data的position
            Integer position = keyPositions.get(key);
            if (position == null) {
                return;
            }
            // keyHolders keeps the last holder bound for a key, and that holder may since show
            // another item, so its current item's key is checked again. An update notifies only a
            // holder still showing this key; an off-screen item shows the new value when next
            // bound. A delete is always notified, since it changes the count.
            BindingViewHolder holder = keyHolders.get(key);
            int holderPosition = RecyclerView.NO_POSITION;
            // The key is compared again because the holder may have been rebound to another item
            // since it was stored.
            if (holder != null && key.equals(keyProvider.keyForData(holder.getItem()))) {
                holderPosition = holder.getAdapterPosition();
            }
            if (changeType == 4) {
                // The list entry is replaced even when no holder is notified, so the next bind
                // shows the new value.
                data.set(position, change.data);
                if (holderPosition != RecyclerView.NO_POSITION) {
                    adapter.notifyItemChanged(holderPosition);
                }
            } else if (changeType == 5) {
                // The int cast selects remove(int index) rather than remove(Object).
                data.remove((int) position);
                indexItems(data, true);
                // Same data offset as the inserts above.
                adapter.notifyItemRemoved(adapter.getItemCount() - data.size() + position);
            }

        }

        /**
         * In reindex mode, keys are mapped from 0 over newData, which is always data itself in
         * those calls. Otherwise they are offset by the current data.size(), so callers must run
         * it before appending. Without a KeyProvider, nothing is tracked.
         */
        private void indexItems(List newData, boolean reindex) {
            if (keyProvider == null) {
                return;
            }

            int startPosition;
            if (reindex) {
                keyPositions.clear();
                startPosition = 0;
            } else {
                startPosition = data.size();
            }

            for (int position = 0; position < newData.size(); position++) {
                Object item = newData.get(position);
                String key = keyProvider.keyForData(item);
                keyPositions.put(key, startPosition + position);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * With one viewType, that type is returned directly and no teller is consulted. Otherwise
         * tellers are asked in ascending type order, and if none accepts the item, the sentinel is
         * returned.
         */
        @Override
        public int getItemViewType(int position) {
            final int itemViewCount = itemViewBinders.size();
            if (itemViewCount == 1) {
                return itemViewBinders.keyAt(0);
            }

            Object itemData = data.get(position);
            for (int i = 0; i < itemViewBinders.size(); i++) {
                int itemViewType = itemViewBinders.keyAt(i);

                DataTypeTeller dataTypeTeller = dataTypeTellers.get(itemViewType);
                if (dataTypeTeller == null) {
                    throw new IllegalStateException("ItemDataTypeTeller is required for multi-item RecyclerView, but" +
                            " not found for item at position: " + position);
                }

                if (dataTypeTeller.isDataForCurrentItem(itemData)) {
                    return itemViewType;
                }
            }
            Log.w("RecyclerViewBinding", "Unsupported data type found at position: " + position +
                    ", will be digested by a dummy view.");
            // onCreateViewHolder checks for this same value to make a blank Space row.
            return -9999999;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == -9999999) {
                View emptyView = new Space(parent.getContext());
                return new EmptyViewHolder(emptyView);
            }
            // attachToRoot is false so the RecyclerView attaches the view itself, while the parent
            // still supplies layout params.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);
            BindingViewHolder viewHolder = new BindingViewHolder((RecyclerView) parent, itemView);
            ItemViewBinder viewBinder = itemViewBinders.get(viewType);
            if (viewBinder != null) {
                viewBinder.onBindView((RecyclerView) parent, viewHolder);
            }

            if (clickListener != null) {
                // The listener captures the holder, not a position, so the data index is computed
                // at click time and stays correct after rows shift.
                itemView.setOnClickListener(v -> dispatchItemClick(viewHolder, v));
            }

            if (longClickListener != null) {
                itemView.setOnLongClickListener(v -> dispatchItemLongClick(viewHolder, v));
            }

            return viewHolder;
        }

        private void dispatchItemClick(BindingViewHolder holder, View itemView) {
            int position = holder.getDataPosition();
            // Rejects NO_POSITION and any index past the data list.
            if (position < 0 || position > data.size() - 1) {
                return;
            }
            clickListener.onItemClick(itemView, data.get(position), position);
        }

        private boolean dispatchItemLongClick(BindingViewHolder holder, View itemView) {
            int position = holder.getDataPosition();
            if (position < 0 || position > data.size() - 1) {
                // Returning false leaves the long click unconsumed.
                return false;
            }
            return longClickListener.onItemLongClick(itemView, data.get(position), position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof EmptyViewHolder) {
                return;
            }
            Object item = data.get(position);
            BindingViewHolder bindingHolder = (BindingViewHolder) holder;
            // The view type is recomputed here, so with several types the tellers run again for
            // this item.
            int viewType = getItemViewType(position);

            DataBinder dataBinder = dataBinders.get(viewType);
            if (dataBinder != null) {
                dataBinder.onBindData(bindingHolder.getRecyclerView(), bindingHolder, item, position);
            }
            // A null key is skipped here, while applySingleChange throws for one.
            if (keyProvider != null) {
                bindingHolder.setItem(item);
                String itemKey = keyProvider.keyForData(item);
                if (itemKey != null) {
                    keyHolders.put(itemKey, bindingHolder);
                }
            }
        }
    }
}
