/*
 * Adds an icon resource id to a title and URL; getIconResId returns the same value as getIcon.
 */
package io.belnetia.pojo.item;

/**
 * A built-in site with its icon.
 */
public class BookmarkItem extends BaseItem {

  private final int icon;

  public BookmarkItem(String title, String url, int icon) {
    super(title, url);
    this.icon = icon;
  }

  public int getIcon() {
    return icon;
  }

  public int getIconResId() {
    return getIcon();
  }
}
