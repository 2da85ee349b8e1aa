/*
 * Reads the device's Android ID from the secure settings through the context's content resolver.
 */
package mp.lib;

import android.content.Context;
import android.provider.Settings;

public final class DeviceInfo {
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
