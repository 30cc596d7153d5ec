/*
 * Unchecked exception whose only content is the message passed to it.
 */
package cn.uc.library.easydownload.a;

/**
 * An HTTP response code the download can't go on with. Unchecked, so it can be thrown without a throws clause.
 */
public class ResponseCodeException extends RuntimeException {
    public ResponseCodeException(String msg) {
        super(msg);
    }
}
