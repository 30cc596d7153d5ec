/*
 * Shows PageRecord entries next to small native ads in a RecyclerView and lets the user either
 * pick one entry or select several for deletion. A tap outside edit mode sends the entry's URL to
 * the target fragment through onActivityResult and closes the screen. A long press turns on edit
 * mode and toggles that entry. The editMode flag is read by the row binder, the click handlers,
 * the toolbar delete icon and back handling, and setEditMode redraws the whole list so each row's
 * checkbox matches it. Selection state and deletion are kept in the view model.
 */
package io.belnetia.mvvm.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.StringDecoder;

import cn.uc.android.lib.easyfragment.annotations.FragmentLayout;
import cn.uc.android.lib.easyfragment.annotations.ViewIdBinding;
import cn.uc.android.lib.valuebinding.binder.RecyclerViewBinding;
import io.belnetia.R;
import io.belnetia.ad.NativeAdSmallAdapter;
import io.belnetia.common.ui.FixBugLinearLayoutManager;
import io.belnetia.common.ui.ToolbarIcon;
import io.belnetia.mvvm.view.base.BaseStateFragment;
import io.belnetia.mvvm.viewmodel.NativeAdListViewModel;
import io.belnetia.pojo.PageRecord;

@FragmentLayout(layoutId = R.layout.layout_bookmark_drawer, parentId = R.id.easyfragment_layout_content_container)
public class BookmarkDrawerFragment extends BaseStateFragment<NativeAdListViewModel> {

    @ViewIdBinding(viewId = R.id.rv_bookmark_list)
    private RecyclerView list;
    /**
     * Created in code by initDeleteButton rather than bound by id. It must exist before
     * setEditMode runs, because that method sets its visibility.
     */
    private ToolbarIcon deleteButton;

    /**
     * When true, rows show checkboxes, taps toggle selection instead of picking a URL, and back
     * leaves edit mode instead of closing.
     */
    private boolean editMode;

    /**
     * Intent extra key under which onItemClick stores the chosen URL. The receiving fragment reads
     * the URL back with the same key.
     */
    public static final String EXTRA_URL = StringDecoder.decode(
        new byte[]{},
        ""
    );

    @Override
    public void notifyCreated() {
        super.notifyCreated();
        setToolbarNavigation(R.drawable.ic_arrow_back_white_24dp, view -> {
            finish(true);
        });
        setToolbarTitle(getString(R.string.bookmark));
        // The delete icon is created before the list is wired, so a long press that reaches
        // setEditMode finds deleteButton already set.
        initDeleteButton();
        initList();
    }

    private void initList() {
        // Rows are keyed by idOf. The isBookmark predicate limits the bookmark_list_item layout
        // and bindBookmarkItem to PageRecord items, and NativeAdSmallAdapter is added as a further
        // item adapter.
        RecyclerViewBinding adapter = new RecyclerViewBinding.Builder()
            .recyclerView(list)
            .layoutManager(new FixBugLinearLayoutManager(getContext()))
            .keyProvider(BookmarkDrawerFragment::idOf)
            .bindItem(R.layout.bookmark_list_item, BookmarkDrawerFragment::bindEmptyHolder, this::bindBookmarkItem, BookmarkDrawerFragment::isBookmark)
            .onItemClickListener(this::onItemClick)
            .onItemLongClickListener(this::onItemLongClick)
            .itemAdapter(new NativeAdSmallAdapter())
            .build();
        // The adapter is bound under a decoded key before any loading starts, so the loads below
        // begin only once the binding exists.
        bindValue(StringDecoder.decode(
            new byte[]{},
            ""
        ), adapter);
        // Items and ads are loaded by two separate view model calls, each given the context.
        getViewModel().loadItems(getContext());
        getViewModel().loadAds(getContext());
    }

    /**
     * Row key: a PageRecord's id as text (id 42 gives "42"), and for any other item its hashCode
     * as text.
     */
    private static String idOf(Object item) {
        if (item instanceof PageRecord) {
            return String.valueOf(((PageRecord) item).getId());
        }
        return String.valueOf(item.hashCode());
    }

    /**
     * The checkbox follows editMode. While editing it is visible and shows the record's selected
     * flag; otherwise it is hidden and unchecked, so a reused row never keeps an old tick.
     */
    private void bindBookmarkItem(RecyclerView rv, RecyclerViewBinding.BindingTarget holder, PageRecord bookmarkListItem, int position) {
        CheckBox checkBox = holder.findView(R.id.cb_bookmark_item);
        if (editMode) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(bookmarkListItem.getSelected());
        } else {
            checkBox.setVisibility(View.GONE);
            checkBox.setChecked(false);
        }
        // Title, URL and favicon are rebound on every call because row views are reused for
        // different records.
        holder.bind(R.id.tv_title, bookmarkListItem.getTitle());
        holder.bind(R.id.tv_url, bookmarkListItem.getUrl());
        holder.bind(R.id.img_favicon, bookmarkListItem.getFavicon());
    }

    private static boolean isBookmark(Object item) {
        return item instanceof PageRecord;
    }

    /**
     * Clicks on any item that isn't a PageRecord are ignored.
     */
    private void onItemClick(View view, Object record, int position) {
        if (!(record instanceof PageRecord)) {
            return;
        }
        PageRecord item = (PageRecord) record;
        if (editMode) {
            toggleSelection(item);
        } else {
            // Hand the chosen URL back to the caller before closing
            androidx.fragment.app.Fragment target = getTargetFragment();
            // With no target fragment the URL is not delivered, but the screen still closes.
            if (target != null) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_URL, item.getUrl());
                // The target's onActivityResult is called directly, with its request code and
                // RESULT_OK.
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
            // Closes with finish(false), whereas the toolbar arrow and the back press use
            // finish(true).
            finish(false);
        }
    }

    /**
     * A long press on a PageRecord enters edit mode, toggles that record and returns true to
     * consume the event. Other items return false, so the press is not consumed.
     */
    private boolean onItemLongClick(View view, Object item, int position) {
        return item instanceof PageRecord && onItemSelected((PageRecord) item);
    }

    /**
     * The icon is added to the toolbar with onDeleteClick as its handler and is hidden at once.
     * Only setEditMode(true) shows it.
     */
    private void initDeleteButton() {
        deleteButton = new ToolbarIcon(getToolbar(), R.drawable.ic_delete_white_24dp,
            true, this::onDeleteClick);
        deleteButton.setIconVisibility(View.GONE);
    }

    /**
     * With nothing selected, only a short toast appears. Otherwise a confirmation dialog routes to
     * onConfirmDelete or onCancelDelete.
     */
    private void onDeleteClick(View view) {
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
            .setMessage(StringDecoder.decode(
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
            ), BookmarkDrawerFragment::onCancelDelete)
            .create()
            .show();
    }

    /**
     * Deletes through the view model, then leaves edit mode, which hides the icon, redraws rows
     * without checkboxes and restores the bookmark title.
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
     * This is the only method that changes editMode. notifyDataSetChanged rebinds every row so
     * checkboxes appear or vanish together. In edit mode the title is the selected count followed
     * by a decoded suffix; 3 selected gives "3" plus that suffix.
     */
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;

        deleteButton.setIconVisibility(editMode ? View.VISIBLE : View.GONE);
        list.getAdapter().notifyDataSetChanged();
        setToolbarTitle(editMode ? getViewModel().getSelectedCount() + StringDecoder.decode(
            new byte[]{},
            ""
        ) : getString(R.string.bookmark));
    }

    /**
     * Edit mode is switched on before toggling because toggleSelection does nothing while editMode
     * is false. Otherwise the long-pressed item would stay unselected.
     */
    private boolean onItemSelected(PageRecord bookmarkListItem) {
        if (!editMode) {
            setEditMode(true);
        }
        toggleSelection(bookmarkListItem);
        return true;
    }

    /**
     * Acts only in edit mode. After the view model flips the item, the toolbar title is rewritten
     * with the new count.
     */
    private void toggleSelection(PageRecord item) {
        if (editMode) {
            getViewModel().toggleItem(item);
            setToolbarTitle(getViewModel().getSelectedCount() + StringDecoder.decode(
                new byte[]{},
                ""
            ));
        }
    }

    /**
     * Back is always consumed. In edit mode it clears the selection and leaves edit mode;
     * otherwise it closes with finish(true).
     */
    @Override
    public boolean onBackPressed() {
        if (editMode) {
            getViewModel().clearSelection();
            setEditMode(false);
            return true;
        } else {
            finish(true);
            return true;
        }
    }

    /**
     * Does nothing; all row content is set in bindBookmarkItem.
     */
    private static void bindEmptyHolder(RecyclerView rv, RecyclerViewBinding.ItemTarget holder) {

    }
}
