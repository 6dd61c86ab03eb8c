package unnamed;

import android.util.Log;

/**
 * Stand-in for the crash-report service: reports go to the log.
 */
public class ErrorReporter {

    public static void reportException(Exception e) {
        Log.e("ErrorReporter", "reported", e);
    }

    public static void reportMessage(String message) {
        Log.w("ErrorReporter", message);
    }
}
