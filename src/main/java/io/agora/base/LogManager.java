/*
 * Wraps android.util.Log. It formats each message with String.format and tags it with a
 * process-wide prefix followed by a per-instance name.
 */
package io.agora.base;

import android.util.Log;

public class LogManager {
    private static String tagPre = "";

    public static void setTagPre(String pre) {
        tagPre = pre;
    }

    private String tag;

    public LogManager(String tag) {
        // The prefix is read once, here, so setTagPre affects only instances built afterwards. For
        // example, prefix "App-" with tag "Net" gives "App-Net".
        this.tag = tagPre + tag;
    }

    /**
     * msg is a format pattern, so a literal percent sign must be written as %%.
     */
    public void d(String msg, Object... objects) {
        Log.d(tag, String.format(msg, objects));
    }

    public void i(String msg, Object... objects) {
        Log.i(tag, String.format(msg, objects));
    }

    public void w(String msg, Object... objects) {
        Log.w(tag, String.format(msg, objects));
    }

    public void e(String msg, Object... objects) {
        Log.e(tag, String.format(msg, objects));
    }
}
