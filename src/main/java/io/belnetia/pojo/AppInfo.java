/*
 * Gson matches these four public fields by name, so renaming one changes what is read.
 */
package io.belnetia.pojo;

/**
 * A sponsored app of the app list, read with Gson from the remote config.
 */
public class AppInfo {
    public String icon;
    public String title;
    public String description;
    public String link;
}
