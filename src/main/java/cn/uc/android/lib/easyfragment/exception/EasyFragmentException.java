/*
 * Unchecked wrapper for reflection failures; the original exception is kept as its cause.
 */
package cn.uc.android.lib.easyfragment.exception;

/**
 * Wraps a failure of the reflection that builds a fragment's views or the activity's animator. Unchecked.
 */
public class EasyFragmentException extends RuntimeException {
    public EasyFragmentException(Throwable cause) {
        super(cause);
    }
}
