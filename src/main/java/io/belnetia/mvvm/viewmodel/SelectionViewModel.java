package io.belnetia.mvvm.viewmodel;

import android.app.Activity;

import cn.uc.android.lib.valuebinding.binder.DataChange;
import cn.uc.android.lib.valuebinding.viewmodel.BindingViewModel;

import io.belnetia.pojo.BookmarkManager;
import io.belnetia.pojo.WebTab;

import com.StringDecoder;

public class SelectionViewModel extends BindingViewModel
{
	public static final String stateKey = StringDecoder.decode(new byte[]{}, "");
	public static final String activityKey = StringDecoder.decode(new byte[]{}, "");

	private BookmarkManager selectionManager = BookmarkManager.getInstance();

	public void selectTab(WebTab item) {
		selectionManager.select(item);
		loadTabs();
	}
	public WebTab getCurrentTab() {
		return selectionManager.getSelected();
	}
	public void removeTab(WebTab browserAddress) {
		selectionManager.remove(browserAddress);
		loadTabs();
	}

	public void loadTabs() {
		dispatch(stateKey, selectionManager.getItems());
	}
	public void refreshTabs() {

		WebTab selectedItem = getCurrentTab();
		if (selectedItem != null) {
			dispatch(stateKey, DataChange.of(4, selectedItem));
		}
	}

	public void addTab(Activity dockRoot) {
		selectionManager.show(dockRoot, activityKey);
	}

}
