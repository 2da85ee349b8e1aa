/*
 * Tests how SessionStore.upload buffers sessions in a gzipped JSON array file. When the device is
 * offline or the post fails, the sessions stay in the file. The next successful upload, or the
 * StatusUpdateService that an offline upload schedules, sends them all, oldest first, and deletes
 * the file. Reading drops entries over a cap, and a file that cannot be read counts as empty.
 */
package mp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import mp.StatusUpdateService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;

public class SessionStoreTest extends BillingTestBase {
    private File file;
    private ShadowConnectivityManager connectivity;

    @Before public void findFile() {
        file = SessionStore.getSessionFile(context);
        connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
    }

    @Test public void offlineSessionsAreSentByTheScheduledService() throws Exception {
        // The default network is saved so it can be restored after the offline upload.
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        upload("s1");
        assertEquals(List.of("s1"), ids(readFile()));

        connectivity.setActiveNetworkInfo(network);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // The offline upload is expected to have set an alarm; its PendingIntent holds the Intent
        // that starts StatusUpdateService.
        Intent scheduled = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // IntentService runs onHandleIntent on a worker thread, so the upload finishes after this
        // returns, which is why the loop below polls.
        Robolectric.buildService(StatusUpdateService.class, scheduled).create().startCommand(0, 1);
        // The loop waits at most 100 × 50 ms, or 5 seconds, for the file to go.
        for (int i = 0; i < 100 && file.exists(); i++) Thread.sleep(50);
        assertFalse(file.exists());
        assertEquals(List.of("s1"), ids(new JSONArray(billing.getSessions())));
    }

    @Test public void failedPostKeepsTheSessionsForTheNextUpload() throws Exception {
        // The network is still connected here, so it is the post itself that fails.
        System.setProperty(ApiEndpoint.ENDPOINT_PROPERTY, UNREACHABLE);
        upload("s1");
        assertEquals(List.of("s1"), ids(readFile()));

        System.setProperty(ApiEndpoint.ENDPOINT_PROPERTY, billing.getUrl());
        upload("s2");
        // The s2 upload also sends the buffered s1, older first.
        assertFalse(file.exists());
        assertEquals(List.of("s1", "s2"), ids(new JSONArray(billing.getSessions())));
    }

    @Test public void readingDropsTheOldestOfOver100AndTakesAnUnreadableFileAsEmpty() throws Exception {
        connectivity.setActiveNetworkInfo(null);
        JSONArray stored = new JSONArray();
        for (int i = 0; i < 101; i++) stored.put(new JSONObject().put("id", "old" + i));
        // The file is written in the form the test reads back: gzip over the UTF-8 JSON text.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(stored.toString().getBytes("UTF8"));
        }
        upload("new");
        List<Object> ids = ids(readFile());
        assertEquals(101, ids.size());
        // 101 stored entries minus the oldest, old0, leave old1 to old100, and adding "new" makes
        // 101 again.
        assertEquals(List.of("old1", "new"), List.of(ids.get(0), ids.get(100)));

        // The network is still null from the start of this test, so the next session also stays in
        // the file, now alone.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("not gzip".getBytes());
        }
        upload("s1");
        assertEquals(List.of("s1"), ids(readFile()));
    }

    private void upload(String id) throws Exception {
        new SessionStore().upload(context, new JSONObject().put("id", id));
    }

    private JSONArray readFile() throws Exception {
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            return new JSONArray(new String(in.readAllBytes(), "UTF8"));
        }
    }

    private static List<Object> ids(JSONArray array) throws Exception {
        List<Object> ids = new ArrayList<>();
        // Each element is expected to be an object with an "id" key; anything else throws.
        for (int i = 0; i < array.length(); i++) ids.add(array.getJSONObject(i).get("id"));
        return ids;
    }
}
