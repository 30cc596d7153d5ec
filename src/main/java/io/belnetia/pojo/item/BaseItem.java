/*
 * Immutable title and URL pair shared by the listed items, set once in the constructor.
 */
package io.belnetia.pojo.item;

public class BaseItem {

  private final String title;
  private final String url;

  public BaseItem(String title, String url) {
    this.title = title;
    this.url = url;
  }

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }
}
