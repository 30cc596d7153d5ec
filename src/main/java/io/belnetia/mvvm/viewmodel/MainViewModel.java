/*
 * Binds the main screen to a bookmark/tab manager and a search engine manager, mostly forwarding
 * calls to them. The tab manager comes from BookmarkManager.getInstance() and the current session
 * is read from it on each call rather than cached. Search engine methods pass a Context through on
 * every call because the manager's selection methods require one. Resetting the session dispatches
 * under settingsKey so bound views can react.
 */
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

    private BookmarkManager tabManager;
    private SearchEngineManager engineManager;

    public MainViewModel() {
        tabManager = BookmarkManager.getInstance();
        engineManager = new SearchEngineManager();
    }

    public void persistTabs() {
        tabManager.persist();
    }

    public void resetCurrentTab() {
        WebTab tab = getSession();
        tab.reset();

        // A null value is dispatched after the reset, so observers of settingsKey are notified
        // without receiving a payload.
        dispatch(settingsKey, null);
    }

    public void setSearchEngine(Context context, SearchEngine engine) {
        engineManager.setSelected(context, engine);
    }

    public List<SearchEngine> getSearchEngines() {
        return engineManager.getEngines();
    }

    public int getSearchEngineIndex(Context context) {
        return engineManager.getSelectedIndex(context);
    }

    public SearchEngine getSearchEngine(Context context) {
        return engineManager.getSelected(context);
    }

    public String findProviderPrefix(String url) {
        ProviderMatcher foundMatcher = ProviderRegistry.findProvider(url);
        // Returns null when no registered provider matches the URL, so callers must handle a
        // missing prefix.
        return foundMatcher != null ? foundMatcher.getPrefix() : null;
    }

    public BookmarkManager getTabManager() {
        return tabManager;
    }

    public WebTab getSession() {
        return tabManager.getCurrentTab();
    }
}
