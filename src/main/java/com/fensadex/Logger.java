package com.fensadex;

/**
 * Single interface of logger
 */
public interface Logger {

    void logError(Throwable e, String message);

    void logError(Throwable e);

    void log(String tag, String... values);
}
