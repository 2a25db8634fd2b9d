/*
 * Turns any message into text with String.valueOf and writes it at debug, info or error level
 * under the caller's tag.
 */
package dordeza.sts.com.dordeza.logging;

import android.util.Log;

/**
 * Writes the app's log lines through android.util.Log.
 */
public class DordezaLogger {

    public void debug(String tag, Object message) {
        // String.valueOf writes a null message as "null" instead of throwing.
        Log.d(tag, String.valueOf(message));
    }

    public void info(String tag, Object message) {
        Log.i(tag, String.valueOf(message));
    }

    public void error(String tag, Object message) {
        Log.e(tag, String.valueOf(message));
    }
}
