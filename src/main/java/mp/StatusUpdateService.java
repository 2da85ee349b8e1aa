/*
 * Sends the session stats that SessionStore buffered while no network was connected. schedule sets
 * an alarm that starts the service a minute later; the service uploads the stored sessions on its
 * worker thread and then stops. If the network is still down, that upload schedules it again.
 */
package mp;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import mp.lib.SessionStore;

public class StatusUpdateService extends IntentService {
    private static final long DELAY_MILLIS = 60 * 1000;

    public StatusUpdateService() {
        super("StatusUpdateService");
    }

    public static void schedule(Context context) {
        PendingIntent operation = PendingIntent.getService(context, 0,
                new Intent(context, StatusUpdateService.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + DELAY_MILLIS, operation);
    }

    @Override protected void onHandleIntent(Intent intent) {
        new SessionStore().upload(this, null);
    }
}
