/*
 * Unchecked exception that carries only a detail message.
 */
package cn.uc.library.easydownload.a;

public class DownloadException extends RuntimeException {
    public DownloadException(String info) {
        super(info);
    }
}
