/*
 * Checks LogHelper's default logger and formatForLog under Robolectric, whose ShadowLog captures
 * what would go to logcat.
 */
package com.fensadex;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogHelperTest {

    @Test
    public void defaultLoggerWritesEventsToLogcat() {
        // Passing null restores the default logger. Clearing ShadowLog makes sure the entry read
        // back comes from this call.
        LogHelper.setLogger(null);
        ShadowLog.clear();
        LogHelper.getLogger().log("found", "host", "example.com");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // The default logger writes events to logcat at ERROR level.
        assertEquals(Log.ERROR, logs.get(logs.size() - 1).type);
        // the separators are hidden strings (""), so key and value run together
        assertEquals("found hostexample.com", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void formatForLogGivesTheHostOrTheCutText() {
        assertEquals("example.com", LogHelper.formatForLog("https://example.com/watch?v=1"));
        // Gives 150 'x' characters. Text with no URL host is cut to its first 100 characters, and
        // null becomes an empty string.
        String text = new String(new char[150]).replace('\0', 'x');
        assertEquals(100, LogHelper.formatForLog(text).length());
        assertEquals("", LogHelper.formatForLog(null));
    }
}
