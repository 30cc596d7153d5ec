/*
 * Sends formatted messages to one of three sinks chosen by two static flags: a file writer,
 * standard output, or Android's Log at the matching level. File output wins over console output,
 * which wins over Log. The tag names the calling class, method and line, read from the current
 * thread's stack trace. The flags, writer and date format are static and shared by all callers.
 */
package cn.uc.android.library.easylog;

import android.util.Log;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Logger {

    private static boolean printToConsole = false;
    private static boolean writeToFile = false;
    private static PrintWriter writer;
    private static SimpleDateFormat dateFormat;


    private static void logAtLevel(int level, String message) {

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Picks a fixed stack depth meant to land on the code that called info, warn or error;
        // adding a wrapper method in between shifts the frame and mislabels the tag.
        int lineIndex = printToConsole ? 3 : 4;
        String fullClassName = stackTraceElements[lineIndex].getClassName();
        // Keeps only the simple class name, so "a.b.DownloadQueue" becomes "DownloadQueue".
        String className = fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
        String methodName = stackTraceElements[lineIndex].getMethodName();
        int lineNumber = stackTraceElements[lineIndex].getLineNumber();
        String tag = className + "" + methodName + "" + lineNumber;

        // The cases differ only in which Log method they call; the file and console branches
        // ignore the level.
        switch (level) {
            case VERBOSE:
                if (writeToFile) {
                    // An empty tag is passed, so each file line holds only the timestamp and the
                    // message.
                    writeLine("", message);
                } else if (printToConsole) {
                    System.out.println(tag + "" + message);
                } else {
                    Log.v(tag, message);
                }
                break;
            case DEBUG:
                if (writeToFile) {
                    writeLine("", message);
                } else if (printToConsole) {
                    System.out.println(tag + "" + message);
                } else {
                    Log.d(tag, message);
                }
                break;
            case INFO:
                if (writeToFile) {
                    writeLine("", message);
                } else if (printToConsole) {
                    System.out.println(tag + "" + message);
                } else {
                    Log.i(tag, message);
                }
                break;
            case WARN:
                if (writeToFile) {
                    writeLine("", message);
                } else if (printToConsole) {
                    System.out.println(tag + "" + message);
                } else {
                    Log.w(tag, message);
                }
                break;
            case ERROR:
                if (writeToFile) {
                    writeLine("", message);
                } else if (printToConsole) {
                    System.out.println(tag + "" + message);
                } else {
                    Log.e(tag, message);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes timestamp, tag and message back to back, ends the line with a newline, and flushes so
     * each line reaches the file at once; writer and dateFormat must be set before file output is
     * enabled.
     */
    private static void writeLine(String tag, String message) {
        writer.write(dateFormat.format(new Date()));
        writer.write(tag);
        writer.write(message);
        writer.write('\n');
        writer.flush();
    }

    public static void verbose(String message, Object... args) {
    }

    public static void info(String message, Object... args) {
        // With no arguments the message is logged as given, so a literal '%' needs no escaping;
        // with arguments it goes through String.format and must be a valid format string.
        logAtLevel(INFO, args == null || args.length == 0 ? message : String.format(message, args));
    }

    public static void warn(String message, Object... args) {
        logAtLevel(WARN, args == null || args.length == 0 ? message : String.format(message, args));
    }

    public static void error(String message, Object... args) {
        logAtLevel(ERROR, args == null || args.length == 0 ? message : String.format(message, args));
    }

    /**
     * The levels reuse Log's own constants, so the switch cases match Log's level numbers.
     */
    private static final int VERBOSE = Log.VERBOSE;
    private static final int DEBUG = Log.DEBUG;
    private static final int INFO = Log.INFO;
    private static final int WARN = Log.WARN;
    private static final int ERROR = Log.ERROR;
}
