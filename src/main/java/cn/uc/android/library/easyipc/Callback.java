/*
 * Receives the single value delivered for a subscription key, typed by the subscriber.
 */
package cn.uc.android.library.easyipc;

/**
 * 回调接口,对应的Key相匹配时回调
 */

public interface Callback<T> {
    void onCallback(T data);
}
