/*
 * Unchecked exception built from a single message string.
 */
package cn.uc.library.easydownload.a;

public class StreamException extends RuntimeException {
    public StreamException(String msg) {
        super(msg);
    }
}
