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

	public void selectItem(WebTab item) {
		selectionManager.select(item);
		publishState();
	}
	public WebTab getSelectedItem() {
		return selectionManager.getSelected();
	}
	public void removeItem(WebTab browserAddress) {
		selectionManager.remove(browserAddress);
	}

	public void publishState() {
		dispatch(stateKey, selectionManager.getItems());
	}
	public void publishSelectedItem() {

		WebTab selectedItem = getSelectedItem();
		if (selectedItem != null) {
			dispatch(stateKey, DataChange.of(4, selectedItem));
		}
	}

	public void showInActivity(Activity dockRoot) {
		selectionManager.show(dockRoot, activityKey);
	}

}
