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

  public String getTitle() {
    return record.title;
  }

  public String getUrl() {
    return record.url;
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

  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
