package mp.lib;

import android.util.Log;

public final class ErrorReporter {
    /**
     * Writes the exception to the device log.
     */
    public static void report(Exception e) {
        Log.e("mp.lib", "Unexpected error", e);
    }
}
