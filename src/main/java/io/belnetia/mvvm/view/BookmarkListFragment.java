/*
 * Lists BookmarkListItem entries next to small native ads, and lets the user open an entry or
 * select several for deletion. The delete button is wired when the fragment is created. The list
 * binding is built, and loading started, each time the fragment is shown. A tap outside edit mode
 * opens the URL through BookmarkManager, and a long press enters edit mode. The editMode flag
 * drives row checkboxes, the button's visibility and back handling, while selection and deletion
 * live in the view model.
 */
package io.belnetia.mvvm.view;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.StringDecoder;

import cn.uc.android.lib.easyfragment.annotations.FragmentContainer;
import cn.uc.android.lib.easyfragment.annotations.ViewIdBinding;
import cn.uc.android.lib.valuebinding.binder.RecyclerViewBinding;
import io.belnetia.R;
import io.belnetia.ad.NativeAdSmallAdapter;
import io.belnetia.common.ui.FixBugLinearLayoutManager;
import io.belnetia.mvvm.view.base.BaseViewModelFragment;
import io.belnetia.mvvm.viewmodel.RecordViewModel;
import io.belnetia.pojo.BookmarkListItem;
import io.belnetia.pojo.BookmarkManager;

@FragmentContainer(containerId = R.layout.layout_bookmark_drawer)
public class BookmarkListFragment extends BaseViewModelFragment<RecordViewModel> {

    @ViewIdBinding(viewId = R.id.rv_bookmark_list)
    private RecyclerView list;
    /**
     * Shown by setEditMode(true) and hidden by setEditMode(false).
     */
    @ViewIdBinding(viewId = R.id.fab_delete)
    private FloatingActionButton fabDelete;

    /**
     * True while rows show checkboxes and taps toggle selection instead of opening a URL.
     */
    private boolean editMode;

    @Override
    public void notifyCreated() {
        super.notifyCreated();
        fabDelete.setOnClickListener(this::onDeleteClicked);
    }

    /**
     * An empty selection produces only a toast. Otherwise the dialog message starts with the
     * selected count; 2 selected gives "2" followed by a decoded text.
     */
    private void onDeleteClicked(View view) {
        if (getViewModel().getSelectedCount() == 0) {
            Toast.makeText(getContext(), StringDecoder.decode(
                new byte[]{},
                ""
            ), Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(getActivity())
            .setTitle(StringDecoder.decode(
                new byte[]{},
                ""
            ))
            .setMessage(getViewModel().getSelectedCount() + StringDecoder.decode(
                new byte[]{},
                ""
            ))
            .setPositiveButton(StringDecoder.decode(
                new byte[]{},
                ""
            ), this::onConfirmDelete)
            .setNegativeButton(StringDecoder.decode(
                new byte[]{},
                ""
            ), BookmarkListFragment::onCancelDelete)
            .create()
            .show();
    }

    /**
     * Deletes the selected items, then setEditMode(false) hides the button and redraws rows
     * without checkboxes.
     */
    private void onConfirmDelete(DialogInterface dialogInterface, int which) {
        getViewModel().deleteSelected(getContext());
        setEditMode(false);
        dialogInterface.cancel();
    }

    private static void onCancelDelete(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }

    /**
     * setupList runs on every show, so each time the fragment reappears a new binding is built and
     * the history and ads are loaded again.
     */
    @Override
    public void notifyShown() {
        super.notifyShown();
        setupList();
    }

    private void setupList() {
        RecyclerViewBinding adapter = new RecyclerViewBinding.Builder()
            .recyclerView(list)
            .layoutManager(new FixBugLinearLayoutManager(getContext()))
            .keyProvider(BookmarkListFragment::idOf)
            .bindItem(R.layout.bookmark_list_item, BookmarkListFragment::bindEmptyHolder, this::bindListItem, BookmarkListFragment::isBookmark)
            .onItemClickListener(this::onItemClick)
            .onItemLongClickListener(this::onItemLongClick)
            .itemAdapter(new NativeAdSmallAdapter())
            .build();
        // The adapter is bound under a decoded key before loading starts.
        bindValue(StringDecoder.decode(
            new byte[]{},
            ""
        ), adapter);
        // History is loaded with the context and a second argument of 0. Ads are loaded by a
        // separate call.
        getViewModel().loadHistory(getContext(), 0);
        getViewModel().loadAds(getContext());
    }

    private static boolean isBookmark(Object item) {
        return item instanceof BookmarkListItem;
    }

    /**
     * Row key: a BookmarkListItem's id as text, and for any other item its hashCode as text.
     */
    private static String idOf(Object item) {
        if (item instanceof BookmarkListItem) {
            return String.valueOf(((BookmarkListItem) item).getId());
        }
        return String.valueOf(item.hashCode());
    }

    /**
     * Checkbox state is reset on every bind so reused rows match editMode. A missing favicon falls
     * back to the ic_webpage drawable.
     */
    private void bindListItem(RecyclerView view, RecyclerViewBinding.BindingTarget holder, BookmarkListItem bookmarkListItem, int position) {
        CheckBox checkBox = holder.findView(R.id.cb_bookmark_item);
        if (editMode) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(bookmarkListItem.getSelected());
        } else {
            checkBox.setVisibility(View.GONE);
            checkBox.setChecked(false);
        }
        holder.bind(R.id.tv_title, bookmarkListItem.getTitle());
        holder.bind(R.id.tv_url, bookmarkListItem.getUrl());
        holder.bind(R.id.img_favicon, bookmarkListItem.getFavicon() != null
            ? bookmarkListItem.getFavicon()
            : getResources().getDrawable(R.drawable.ic_webpage)
        );
    }

    /**
     * Ignores clicks on anything that isn't a BookmarkListItem. In edit mode a tap toggles
     * selection; otherwise BookmarkManager opens the URL in the activity.
     */
    private void onItemClick(View view, Object record, int position) {
        if (!(record instanceof BookmarkListItem)) {
            return;
        }
        BookmarkListItem item = (BookmarkListItem) record;
        if (editMode) {
            toggleSelection(item);
        } else {
            BookmarkManager.getInstance().openUrl(getActivity(), item.getUrl());
        }
    }

    /**
     * Consumes a long press only when it lands on a bookmark item.
     */
    private boolean onItemLongClick(View view, Object item, int position) {
        return item instanceof BookmarkListItem && onItemSelected((BookmarkListItem) item);
    }

    /**
     * Updates editMode, the button's visibility and every row. The title is not changed here.
     */
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;

        fabDelete.setVisibility(editMode ? View.VISIBLE : View.GONE);
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * Edit mode is switched on first because toggleSelection does nothing while it is off.
     */
    private boolean onItemSelected(BookmarkListItem bookmarkListItem) {
        if (!editMode) {
            setEditMode(true);
        }
        toggleSelection(bookmarkListItem);
        return true;
    }

    private void toggleSelection(BookmarkListItem item) {
        if (editMode) {
            getViewModel().toggleSelection(item);
        }
    }

    /**
     * In edit mode, back clears the selection, leaves edit mode and consumes the event. Otherwise
     * the base class handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (editMode) {
            getViewModel().clearSelection();
            setEditMode(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Returns a decoded name for this screen.
     */
    @Override
    protected String getScreenName() {
        return StringDecoder.decode(
            new byte[]{},
            ""
        );
    }

    /**
     * Does nothing; row content is set in bindListItem.
     */
    private static void bindEmptyHolder(RecyclerView rv, RecyclerViewBinding.ItemTarget holder) {

    }
}
