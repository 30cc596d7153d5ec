/*
 * Wraps one Cover as a list row and adds a selection flag; the getters forward to the Cover,
 * taking the id from position and the icon from cover.
 */
package io.belnetia.pojo;

import android.graphics.Bitmap;

import io.belnetia.db.entity.Cover;

public class BookmarkListItem {

  Cover record;
  boolean selected;

  public BookmarkListItem(Cover record) {
    this.record = record;
  }

  public int getId() {
    return record.position;
  }

  public Bitmap getFavicon() {
    return record.cover;
  }

  // the browser stores a visit as new Cover(url, title, icon): Cover.title holds the address, Cover.url the page title
  public String getTitle() {
    return record.url;
  }

  public String getUrl() {
    return record.title;
  }

  public Cover toCover() {
    return record;
  }

  public boolean getSelected() {
    return selected;
  }

  public boolean isSelected() {
    return getSelected();
  }

  /**
   * Selection lives only in this wrapper; the wrapped Cover is never changed.
   */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
