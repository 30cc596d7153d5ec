/*
 * Contract each engine class implements: a name, a URL string and a drawable resource id.
 */
package io.belnetia.adapter.engine;

public interface SearchEngine {
    String getName();
    String getUrl();
    int getIcon();
}
