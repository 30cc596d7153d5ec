/*
 * Holds a download address and an optional redirect target, and returns one or the other depending
 * on whether the caller asks to follow the redirect.
 */
package cn.uc.library.easydownload.b;

import java.net.URL;

public class DownloadUrl {
    private boolean redirected;
    private URL url;
    private URL redirectedUrl;

    public DownloadUrl(URL url) {
        if (url == null) {
            throw new IllegalArgumentException("url cannot be empty");
        }
        this.url = url;
    }

    public void setRedirectedUrl(URL redirectedUrl) {
        this.redirectedUrl = redirectedUrl;
        // Passing null clears the flag along with the redirect.
        redirected = (redirectedUrl != null);
    }

    public boolean isRedirected() {
        return redirected;
    }

    public void setRedirected(boolean redirect) {
        // If the flag is set without a redirect URL, getUrl still falls back to the original.
        redirected = redirect;
    }

    public URL getUrl(boolean useRedirect) {  //在有重定向的情况下
        if (useRedirect && redirected) {
            if (redirectedUrl != null) {
                return redirectedUrl;
            }
        }
        return url;
    }

    public URL getOriginalUrl() {
        return url;
    }

    public URL getRedirectedUrl() {
        return redirectedUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadUrl that = (DownloadUrl) o;

        // Equality and hash use only the original URL, so a redirect never makes two instances
        // differ; UrlList's contains and remove depend on this.
        if (!url.equals(that.url)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return "{" +
                "mUrl=" + url +
                ", mRedirectedUrl=" + redirectedUrl +
                '}';
    }
}
