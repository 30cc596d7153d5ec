/*
 * Lists the saved domain history records held by SearchViewModel. The list has a header row with a
 * network-acceleration checkbox. The user can add a domain, mark records and delete them, or
 * delete all of them. notifyCreated loads the history, builds the toolbar delete icon and menu,
 * binds the RecyclerView, and registers a callback so that each data change refreshes both the
 * list and the empty-state description. A long press enters selection mode, where taps toggle
 * marks that the view model keeps. The checkbox only records the user's choice; the proxy is
 * started or stopped to match it when the fragment is destroyed.
 */
package io.belnetia.mvvm.view;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.easyfragment.annotations.FragmentLayout;
import cn.uc.android.lib.easyfragment.annotations.ViewIdBinding;
import cn.uc.android.lib.valuebinding.binder.RecyclerViewBinding;
import com.StringDecoder;
import io.belnetia.R;
import io.belnetia.common.ui.FixBugLinearLayoutManager;
import io.belnetia.common.ui.ToolbarIcon;
import io.belnetia.common.util.ProxyManager;
import io.belnetia.db.entity.HistoryRecord;
import io.belnetia.mvvm.view.base.BaseStateFragment;
import io.belnetia.mvvm.viewmodel.SearchViewModel;

@FragmentLayout(layoutId = R.layout.layout_accelerated_domain_list, parentId = R.id.easyfragment_layout_content_container)
public class AcceleratedDomainListFragment extends BaseStateFragment<SearchViewModel> implements View.OnClickListener {

    @ViewIdBinding(viewId = R.id.rv_list)
    private RecyclerView domainList;

    @ViewIdBinding(viewId = R.id.layout_desc)
    private View descLayout;

    @ViewIdBinding(viewId = R.id.tv_answer)
    private TextView answerText;

    /**
     * Header checkbox whose checked state is compared with the proxy's running state in
     * notifyDestroyed.
     */
    private CheckBox accelerationCheckBox;
    /**
     * True while the user is marking records; bindItem reads it to show the row checkboxes, and
     * toggleSelection ignores taps while it is false.
     */
    private boolean inSelectionMode;
    /**
     * Toolbar delete icon; setSelectionMode keeps it visible only in selection mode.
     */
    private ToolbarIcon deleteAction;

    @Override
    public void notifyCreated() {
        super.notifyCreated();

        setToolbarTitle(getString(R.string.acc_websites));

        showContentIfHidden();

        getViewModel().loadHistory();
        // This must run before anything calls setSelectionMode, which dereferences deleteAction.
        initDeleteAction();
        initToolbarMenu();

        setToolbarNavigation(R.drawable.ic_arrow_back_white_24dp, this::onBackClick);

        // Inflated against the fragment's root without attaching, so layout params come from that
        // parent while the binder places the view as the list header.
        View switchLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_network_acceleration_setting, (ViewGroup) getView(), false);
        switchLayout.setOnClickListener(this);
        accelerationCheckBox = switchLayout.findViewById(R.id.cb_enable_network_acceleration);
        accelerationCheckBox.setOnClickListener(this);
        // Starts from the proxy's current state, so leaving the screen without touching the
        // checkbox changes nothing in notifyDestroyed.
        accelerationCheckBox.setChecked(ProxyManager.getInstance().isServerRunning());

        // Rows are keyed by record id, taps toggle marks, long presses start selection, and each
        // row is filled by bindItem.
        RecyclerViewBinding binder = new RecyclerViewBinding.Builder()
                .recyclerView(domainList)
                .addHeader(switchLayout, true)
                .layoutManager(new FixBugLinearLayoutManager(getContext()))
                .itemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL))
                .keyProvider(AcceleratedDomainListFragment::idOf)
                .onItemClickListener(this::onItemClick)
                .onItemLongClickListener(this::onItemLongClick)
                .bindItem(R.layout.layout_domain_item, null, this::bindItem)
                .build();

        // Every change published under this key pushes the new data into the binder, then updates
        // the empty-state description.
        bindCallback(StringDecoder.decode(new byte[]{}, ""), data -> onDataChanged(binder, data));

        setClickListenerById(R.id.fab_add_domain, this::onAddDomainClick);
    }

    private void onBackClick(View view) {
        finish(true);
    }


    /**
     * Stable row key taken from the record id; for example, id 42 becomes "42".
     */
    private static String idOf(HistoryRecord entry) {
        return String.valueOf(entry.id);
    }

    /**
     * Outside selection mode a plain tap does nothing, because toggleSelection returns at once.
     */
    private void onItemClick(View view, HistoryRecord entry, int pos) {
        toggleSelection(entry);
    }

    /**
     * Returns true, so the long press is consumed and no click follows.
     */
    private boolean onItemLongClick(View view, HistoryRecord entry, int pos) {
        return selectItem(entry);
    }


    /**
     * The row checkbox depends on inSelectionMode, so rows already on screen change only when
     * setSelectionMode calls notifyDataSetChanged.
     */
    private void bindItem(RecyclerView rv, RecyclerViewBinding.BindingTarget target, HistoryRecord entry, int position) {
        target.setValue(R.id.tv_domain, entry.url);

        if (inSelectionMode) {
            target.findView(R.id.cb_domain_item).setVisibility(View.VISIBLE);
            target.setValue(R.id.cb_domain_item, getViewModel().isMarked(entry));
        } else {
            // GONE rather than INVISIBLE, so the checkbox takes no space in normal mode.
            target.findView(R.id.cb_domain_item).setVisibility(View.GONE);
        }
    }

    private void onDataChanged(RecyclerViewBinding binder, Object data) {
        binder.setValue(data);

        int count = getViewModel().getHistoryCount();
        // The description shows only when there are no records; the bold highlighting below is
        // applied in that same case.
        descLayout.setVisibility(count > 0 ? View.GONE : View.VISIBLE);

        if (count == 0) {
            highlightTexts(new String[]{StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "")});
        }
    }

    private void onAddDomainClick(View view) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.layout_add_domain, (ViewGroup) getView(), false);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(R.string.add_website_addr)
                .setCancelable(false)
                .setPositiveButton(R.string.add, (d, which) -> onAddDomainConfirm(dialogView, d, which))
                .setNegativeButton(R.string.cancel, AcceleratedDomainListFragment::onDialogCancel)
                .create();
        // Asks for the soft keyboard to open with the dialog; the window exists only after
        // create().
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private void onAddDomainConfirm(View dialogView, DialogInterface dialog, int which) {
        String domain = ((EditText) dialogView.findViewById(R.id.et_domain)).getText().toString();
        // When addDomain returns false, a toast shows decoded text followed by the entered domain;
        // the dialog closes in either case.
        if (!getViewModel().addDomain(domain)) {
            Toast.makeText(getContext(), StringDecoder.decode(new byte[]{}, "") + domain, Toast.LENGTH_SHORT).show();
        }
        dialog.cancel();
    }

    private static void onDialogCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Bolds the first occurrence of each phrase and skips any phrase that is not found. For
     * example, in "Tap add to start", the phrase "add" sits at index 4 and gets a span over 4..7.
     * Because toString() drops spans, each call starts again from plain text.
     */
    private void highlightTexts(String[] texts) {
        String txt = answerText.getText().toString();
        SpannableStringBuilder span = new SpannableStringBuilder(txt);
        for (String text : texts) {
            int index = txt.indexOf(text);
            if (index != -1) {
                span.setSpan(new StyleSpan(Typeface.BOLD), index, index + text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        answerText.setText(span);
    }


    private void initDeleteAction() {
        deleteAction = new ToolbarIcon(
                getToolbar(),
                R.drawable.ic_delete_white_24dp,
                true,
                this::onDeleteClick
        );
        // Hidden until selection mode starts.
        deleteAction.setIconVisibility(View.GONE);
    }

    private void onDeleteClick(View view) {
        // With nothing marked, only a toast is shown and no dialog opens.
        if (getViewModel().getMarkedCount() == 0) {
            Toast.makeText(getContext(), getString(R.string.select_at_least_one_item), Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(getActivity()).setTitle(R.string.delete)
                .setMessage(R.string.delete_selected_website_addresses)
                .setPositiveButton(R.string.delete, this::onDeleteConfirm)
                .setNegativeButton(R.string.cancel, AcceleratedDomainListFragment::onDeleteCancel)
                .create().show();
    }

    private void onDeleteConfirm(DialogInterface dialog, int which) {
        getViewModel().deleteSelected();
        // Deletion leaves selection mode, which hides the icon, rebinds the rows and restores the
        // normal title.
        setSelectionMode(false);
        dialog.cancel();
    }

    private static void onDeleteCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void setSelectionMode(boolean selectionMode) {
        inSelectionMode = selectionMode;
        deleteAction.setIconVisibility(inSelectionMode ? View.VISIBLE : View.GONE);
        domainList.getAdapter().notifyDataSetChanged();
        // In selection mode the title is the marked count, a space, then the selected string;
        // otherwise it is the list title.
        setToolbarTitle(inSelectionMode ? getViewModel().getMarkedCount() + " " + getString(R.string.selected) : getString(R.string.acc_websites));
    }

    private void toggleSelection(HistoryRecord entry) {
        if (!inSelectionMode) {
            return;
        }
        if (getViewModel().isMarked(entry)) {
            getViewModel().unmark(entry);
        } else {
            getViewModel().markForDeletion(entry);
        }
        // Refreshes the count in the title after every toggle.
        setToolbarTitle(getViewModel().getMarkedCount() + " " + getString(R.string.selected));
    }


    private void initToolbarMenu() {
        setToolbarMenu(R.menu.menu_download_action, this::onMenuItemSelected);
    }

    private boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mi_delete_all) {
            // Choosing delete-all on an empty list is consumed without showing a dialog; every
            // other path returns false, including after the dialog opens.
            if (getViewModel().getHistoryCount() <= 0) {
                return true;
            }
            new AlertDialog.Builder(getActivity()).setTitle(R.string.delete)
                    .setMessage(R.string.delete_all_website_addresses)
                    .setPositiveButton(R.string.delete, this::onDeleteAllConfirm)
                    .setNegativeButton(R.string.cancel, AcceleratedDomainListFragment::onDeleteAllCancel)
                    .create().show();
        }
        return false;
    }

    private void onDeleteAllConfirm(DialogInterface dialog, int which) {
        // Deletes everything by marking all records and then reusing the selected-delete path;
        // selection mode is left as it was.
        getViewModel().markAll();
        getViewModel().deleteSelected();
        dialog.cancel();
    }

    private static void onDeleteAllCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * The first long press turns on selection mode and then toggles the pressed record, so it
     * becomes marked unless it already was. In selection mode, a long press on a marked record
     * unmarks it.
     */
    private boolean selectItem(HistoryRecord entry) {
        if (!inSelectionMode) {
            setSelectionMode(true);
        }
        toggleSelection(entry);
        setToolbarTitle(getViewModel().getMarkedCount() + " " + getString(R.string.selected));
        return true;
    }

    @Override
    public void notifyDestroyed() {
        super.notifyDestroyed();

        // Bring the proxy in line with the checkbox state
        if (ProxyManager.getInstance().isServerRunning() && !accelerationCheckBox.isChecked()) {
            ProxyManager.getInstance().stop();
        } else if (!ProxyManager.getInstance().isServerRunning() && accelerationCheckBox.isChecked()) {
            ProxyManager.getInstance().start();
        }
    }

    @Override
    public boolean onBackPressed() {
        // In selection mode, back leaves selection, clears the marks and consumes the event;
        // otherwise any pending load is cancelled before the base class handles back.
        if (inSelectionMode) {
            setSelectionMode(false);
            getViewModel().clearSelection();
            return true;
        } else {
            getViewModel().cancelLoad();
            return super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the header row flips the checkbox; clicks on the checkbox itself also arrive
        // here but fail this id check, since the widget has already toggled itself.
        if (view.getId() == R.id.layout_network_acceleration_setting) {
            accelerationCheckBox.setChecked(!accelerationCheckBox.isChecked());
        }
    }
}
