/*
 * Lets a caller send a tab to a new address by passing its url.
 */
package io.belnetia.pojo;

/**
 * A browser tab as the home page sees it; {@link WebTab} is the one kind there is.
 */
public interface BrowserTab {

  void changeUrl(String url);
}
