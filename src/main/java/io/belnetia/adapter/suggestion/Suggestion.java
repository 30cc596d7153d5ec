/*
 * Holds one suggestion row's title, URL and icon id, fixed by the constructor and read back only
 * through the getters.
 */
package io.belnetia.adapter.suggestion;

/**
 * One row of the URL bar's suggestions.
 */
public class Suggestion {
    private final String title;
    private final String url;
    private final int iconResId;

    /**
     * Stores the arguments as given, with no null or range checks.
     */
    public Suggestion(String title, String url, int iconResId) {
        this.title = title;
        this.url = url;
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getIconResId() {
        return iconResId;
    }
}
