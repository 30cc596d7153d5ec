package cn.uc.android.lib.easyfragment;

/**
 * a Callback with param
 */
public interface ParamRunnable<T> {
    /**
     * callback method
     */
    void execute(T t);
}
