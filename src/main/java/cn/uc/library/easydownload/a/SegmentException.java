/*
 * Runtime exception holding a message string and nothing else.
 */
package cn.uc.library.easydownload.a;

public class SegmentException extends RuntimeException {
    public SegmentException(String msg) {
        super(msg);
    }
}
