/*
 * Runtime exception that wraps only a message, with no cause.
 */
package cn.uc.library.easydownload.a;

public class UrlException extends RuntimeException {
    public UrlException(String info) {
        super(info);
    }
}
