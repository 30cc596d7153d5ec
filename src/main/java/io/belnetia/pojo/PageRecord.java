/*
 * Wraps a Thumbnail entity for a selectable list, exposing its position as the id, plus its
 * bitmap, title and url. The selected flag lives only in this wrapper and is never written back to
 * the entity.
 */
package io.belnetia.pojo;

import android.graphics.Bitmap;

import io.belnetia.db.entity.Thumbnail;

public class PageRecord {

  Thumbnail record;
  boolean selected;

  public PageRecord(Thumbnail record) {
    this.record = record;
  }

  public int getId() {
    return record.position;
  }

  public Bitmap getFavicon() {
    return record.thumbnail;

  }

  public String getTitle() {
    return record.title;
  }

  public Thumbnail getRecord() {
    return record;
  }

  public String getUrl() {
    return record.url;

  }

  public boolean getSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

}
