/*
 * Shows a list of AppInfo entries mixed with medium and small native ad rows, and opens an entry's
 * link when its install button is tapped. notifyCreated builds the RecyclerView binding, attaches
 * it and a load callback under decoded keys, and puts up the loading state. notifyShown asks the
 * view model to load, and the result comes back through onLoaded, which shows either the content
 * or an error. Install clicks read the AppInfo that bindAppItem stored as the row's tag.
 */
package io.belnetia.mvvm.view;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.easyfragment.annotations.FragmentLayout;
import cn.uc.android.lib.easyfragment.annotations.ViewIdBinding;
import cn.uc.android.lib.valuebinding.binder.RecyclerViewBinding;

import com.StringDecoder;

import io.belnetia.R;
import io.belnetia.ad.NativeAdMediumAdapter;
import io.belnetia.ad.NativeAdSmallAdapter;
import io.belnetia.common.ui.FixBugLinearLayoutManager;
import io.belnetia.common.util.SocialAppOpener;
import io.belnetia.mvvm.view.base.BaseStateFragment;
import io.belnetia.mvvm.viewmodel.NativeAdViewModel;
import io.belnetia.pojo.AppInfo;

@FragmentLayout(layoutId = R.layout.layout_recycler_view, parentId = R.id.easyfragment_layout_content_container)
public class AppListFragment extends BaseStateFragment<NativeAdViewModel> {
    @ViewIdBinding(viewId = R.id.rv_list)
    private RecyclerView recyclerView;

    @Override
    public void notifyCreated() {
        super.notifyCreated();
        setToolbarTitle(StringDecoder.decode(new byte[]{}, ""));
        setToolbarNavigation(R.drawable.fm_ic_back, this::onBackClick);

        // Rows matching isAppItem use the sponsored layout: bindInstallButton gets an ItemTarget
        // and wires the click listener, while bindAppItem fills in each bound AppInfo. The two ad
        // adapters are registered as further item kinds beside it.
        RecyclerViewBinding appListBinding = new RecyclerViewBinding.Builder()
                .recyclerView(recyclerView)
                .layoutManager(new FixBugLinearLayoutManager(getContext()))
                .bindItem(R.layout.layout_sponsored_item, this::bindInstallButton, AppListFragment::bindAppItem, AppListFragment::isAppItem)
                .bindItem(new NativeAdMediumAdapter())
                .bindItem(new NativeAdSmallAdapter())
                .build();

        bindValue(StringDecoder.decode(new byte[]{}, ""), appListBinding);
        bindCallback(StringDecoder.decode(new byte[]{}, ""), this::onLoaded);

        showLoadingDefault();
    }

    private void onBackClick(View view) {
        finish(false);
    }

    private void bindInstallButton(RecyclerView recyclerView, RecyclerViewBinding.ItemTarget item) {
        item.findView(R.id.btn_install).setOnClickListener(view -> onInstallClicked(item, view));
    }

    private void onInstallClicked(RecyclerViewBinding.ItemTarget item, View view) {
        // The tag is the AppInfo last bound to this row, so a recycled row acts on the item it
        // currently shows; nothing happens when no item or no link is set, and the fragment closes
        // only after a link was opened.
        AppInfo appInfo = (AppInfo) item.getItemView().getTag();
        if (appInfo != null && !TextUtils.isEmpty(appInfo.link)) {
            SocialAppOpener.openLink(getContext(), appInfo.link);
            finish(false);
        }
    }

    private static boolean isAppItem(Object item) {
        return item instanceof AppInfo;
    }

    private static void bindAppItem(RecyclerView owner, RecyclerViewBinding.BindingTarget target, AppInfo item, int position) {
        target.bind(R.id.iv_icon, item.icon);
        target.bind(R.id.tv_title, item.title);
        target.bind(R.id.tv_desc, item.description);
        target.getItemView().setTag(item);
    }

    private void onLoaded(Boolean loaded) {
        if (loaded) {
            showContentIfHidden();
        } else {
            showError(StringDecoder.decode(new byte[]{}, ""));
        }
    }

    @Override
    public void notifyShown() {
        super.notifyShown();
        // Runs on every show, not just once, so coming back to the fragment starts a fresh load
        // whose outcome reaches onLoaded.
        getViewModel().load(getContext());
    }
}
