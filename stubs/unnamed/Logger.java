package unnamed;

import android.util.Log;

/**
 * Stand-in for the ad SDK's logger.
 */
public class Logger {

    public static void warn(String message, Throwable t) {
        Log.w("Ads", message, t);
    }
}
