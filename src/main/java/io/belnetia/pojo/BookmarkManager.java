/*
 * Keeps a single, process-wide ordered list of tabs, capped at MAX_TABS, plus a pointer to the
 * current one. Open, close and switch operations update the list, then report through two optional
 * hooks: the Callback hears count changes and refusals at the limit, and the Listener hears tab
 * switches, closes and reloads. persist depends on openTab having run at least once, because only
 * openTab stores the Context it needs.
 */
package io.belnetia.pojo;

import android.content.Context;
import android.text.TextUtils;

import io.belnetia.common.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser's tabs: creates them, keeps the current one and tells the browser screen of each change.
 */
public class BookmarkManager {

  public static final int MAX_TABS = 10;
  static final String KEY_OPEN_TABS = "open_tabs";

  /**
   * Created by the first getInstance call and held in a static field afterwards.
   */
  private static BookmarkManager instance;

  private final List<WebTab> tabs = new ArrayList<>();
  private WebTab current;
  private Listener listener;
  private Callback callback;
  /**
   * Application context saved by the latest openTab; persist does nothing while it is still null.
   */
  private Context context;

  public interface Listener {
    void onTabChanged(WebTab oldTab, WebTab newTab);

    void onTabClosed(WebTab tab);

    void onTabUpdated(WebTab tab);
  }

  public interface Callback {
    void onTabCountChanged(int count);

    void onTabLimitReached();
  }

  public static synchronized BookmarkManager getInstance() {
    if (instance == null) {
      instance = new BookmarkManager();
    }
    return instance;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * The current count is reported at once, so a newly set callback starts in step with the list.
   */
  public void setCallback(Callback callback) {
    this.callback = callback;
    if (callback != null) {
      callback.onTabCountChanged(tabs.size());
    }
  }

  public List<WebTab> getTabs() {
    return tabs;
  }

  public List<WebTab> getItems() {
    return getTabs();
  }

  public WebTab getCurrentTab() {
    return current;
  }

  public WebTab getSelected() {
    return getCurrentTab();
  }

  /**
   * The test uses >=, so with 10 tabs open the next openTab is refused.
   */
  public boolean isFull() {
    return tabs.size() >= MAX_TABS;
  }

  /**
   * Setting the same tab again fires no event. Null is allowed, and remove passes it when the last
   * tab closes.
   */
  public void setCurrent(WebTab tab) {
    if (tab == current) {
      return;
    }
    WebTab old = current;
    current = tab;
    if (listener != null) {
      listener.onTabChanged(old, tab);
    }
  }

  public void select(WebTab tab) {
    setCurrent(tab);
  }

  // A new tab with the url, made current; at the limit none, and the callback hears it
  public WebTab openTab(Context context, String url) {
    if (isFull()) {
      if (callback != null) {
        callback.onTabLimitReached();
      }
      return null;
    }
    // The application context is stored instead of the passed one, so persist can still use it
    // after the caller is gone.
    this.context = context.getApplicationContext();
    WebTab tab = new WebTab(context, url);
    tabs.add(tab);
    if (callback != null) {
      callback.onTabCountChanged(tabs.size());
    }
    // The tab becomes current, and the listener hears it, before loading starts.
    setCurrent(tab);
    tab.loadCurrentUrl();
    return tab;
  }

  public void openChildTab(Context context, String url, WebTab parent) {
    // At the limit openTab returns null and fires onTabLimitReached, and no parent is set.
    WebTab tab = openTab(context, url);
    if (tab != null) {
      tab.setParent(parent);
    }
  }

  // Opens the url in a new tab, or once the limit is reached in the current (else the first) tab
  public void openUrl(Context context, String url) {
    if (!isFull()) {
      openTab(context, url);
      return;
    }
    // Here the list holds at least MAX_TABS entries, so get(0) always finds a tab.
    WebTab tab = current != null ? current : tabs.get(0);
    setCurrent(tab);
    tab.loadUrl(url);
    if (listener != null) {
      listener.onTabUpdated(tab);
    }
  }

  public void open(Context context, String url) {
    openUrl(context, url);
  }

  public void show(Context context, String url) {
    openUrl(context, url);
  }

  public void setPending(String url) {
  }

  public boolean canCloseTop() {
    return current != null;
  }

  // Back on the current tab: back in its page history, else the tab closes
  public void closeTop() {
    // goBack returning false means the tab has no history left, so the tab is closed.
    if (current != null && !current.goBack()) {
      remove(current);
    }
  }

  public void remove(WebTab tab) {
    // A tab that is not in the list is ignored.
    int index = tabs.indexOf(tab);
    if (index < 0) {
      return;
    }
    tabs.remove(index);
    if (tab == current) {
      WebTab parent = tab.getParent();
      if (parent != null && tabs.contains(parent)) {
        setCurrent(parent);
      } else {
        // With no live parent, the tab to the left takes over. Example: closing D at index 3 of
        // A,B,C,D,E leaves A,B,C,E, and index 2 selects C. Closing A at index 0 selects the tab
        // that slid into position 0.
        setCurrent(tabs.isEmpty() ? null : tabs.get(Math.max(0, index - 1)));
      }
    }
    // The tab is destroyed only after the listener has been given it as the old tab.
    tab.destroy();
    if (callback != null) {
      callback.onTabCountChanged(tabs.size());
    }
    if (listener != null) {
      listener.onTabClosed(tab);
    }
  }

  // Keeps the urls of the open tabs, one a line
  public void persist() {
    if (context == null) {
      return;
    }
    List<String> urls = new ArrayList<>();
    for (WebTab tab : tabs) {
      urls.add(tab.getUrl());
    }
    // Two tabs are stored as "first url\nsecond url"; with no tabs, the stored value is an empty
    // string.
    PreferenceStore.putString(context, KEY_OPEN_TABS, TextUtils.join("\n", urls));
  }
}
