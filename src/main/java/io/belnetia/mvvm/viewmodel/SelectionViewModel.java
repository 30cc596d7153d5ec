/*
 * Exposes the shared BookmarkManager's tabs to bound views. Selecting or removing a tab
 * republishes the whole list under tabsKey, while refreshTabs sends only the selected tab wrapped
 * in a DataChange. addTab hands the activity and the newTabUrl constant to the manager.
 */
package io.belnetia.mvvm.viewmodel;

import android.app.Activity;

import cn.uc.android.lib.valuebinding.binder.DataChange;
import cn.uc.android.lib.valuebinding.viewmodel.BindingViewModel;

import io.belnetia.pojo.BookmarkManager;
import io.belnetia.pojo.WebTab;

import com.StringDecoder;

public class SelectionViewModel extends BindingViewModel
{
	public static final String tabsKey = StringDecoder.decode(new byte[]{}, "");
	public static final String newTabUrl = StringDecoder.decode(new byte[]{}, "");

	/**
	 * A singleton instance, so every instance of this view model works on the same tab state.
	 */
	private BookmarkManager tabManager = BookmarkManager.getInstance();

	public void selectTab(WebTab tab) {
		tabManager.select(tab);
		loadTabs();
	}
	public WebTab getCurrentTab() {
		return tabManager.getSelected();
	}
	public void removeTab(WebTab tab) {
		tabManager.remove(tab);
		loadTabs();
	}

	public void loadTabs() {
		dispatch(tabsKey, tabManager.getItems());
	}
	public void refreshTabs() {

		WebTab currentTab = getCurrentTab();
		// With no selected tab, nothing is dispatched.
		if (currentTab != null) {
			dispatch(tabsKey, DataChange.of(4, currentTab));
		}
	}

	public void addTab(Activity activity) {
		tabManager.show(activity, newTabUrl);
	}

}
