package io.belnetia.mvvm.viewmodel;

import android.content.Context;

import cn.uc.android.lib.valuebinding.viewmodel.BindingViewModel;

import com.StringDecoder;
import com.fensadex.provider.ProviderMatcher;
import com.fensadex.provider.ProviderRegistry;

import io.belnetia.adapter.SearchEngineManager;
import io.belnetia.adapter.engine.SearchEngine;
import io.belnetia.pojo.BookmarkManager;
import io.belnetia.pojo.WebTab;

import java.util.List;

public class MainViewModel extends BindingViewModel {

    public static final String settingsKey = StringDecoder.decode(new byte[]{}, "");
    public static final String lastKey = StringDecoder.decode(new byte[]{}, "");

    private BookmarkManager config;
    private SearchEngineManager repository;

    public MainViewModel() {
        config = BookmarkManager.getInstance();
        repository = new SearchEngineManager();
    }

    public void persistConfig() {
        config.persist();
    }

    public void resetAll() {
        WebTab tab = getSession();
        tab.reset();

        dispatch(settingsKey, (Object) null);
    }

    public void addRecord(Context context, SearchEngine record) {
        repository.setSelected(context, record);
    }

    public List<SearchEngine> loadRecords() {
        return repository.getEngines();
    }

    public int findRecordIndex(Context context) {
        return repository.getSelectedIndex(context);
    }

    public SearchEngine findRecord(Context context) {
        return repository.getSelected(context);
    }

    public String findBinding(String url) {
        ProviderMatcher foundMatcher = ProviderRegistry.findProvider(url);
        return foundMatcher != null ? foundMatcher.getPrefix() : null;
    }

    public BookmarkManager getConfig() {
        return config;
    }

    public WebTab getSession() {
        return config.getCurrentTab();
    }
}
