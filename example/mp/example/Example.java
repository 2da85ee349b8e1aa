/*
 * Example of the library in use, run under Robolectric by `mvn -q test -Dtest=Example` (the default
 * test run leaves it out). It starts the billing stand-in, points the library at it and makes the
 * calls an app would, printing what each left behind.
 */
package mp.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.provider.Settings;

import mp.lib.ApiEndpoint;
import mp.lib.HistoryFetcher;
import mp.lib.ProductPurchaseFetcher;
import mp.lib.SessionStore;
import mp.lib.model.Purchase;
import mp.stub.BillingStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric provides the Android framework here, so the application context, settings, SQLite
 * and connectivity below all run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Closing the BillingStandIn at the end of the block stops its HTTP server, even when a
        // call throws.
        try (BillingStandIn billing = new BillingStandIn()) {
            billing.addService("example-service", "example-secret");
            // ApiEndpoint.newUriBuilder now swaps every endpoint's scheme and host for the
            // loopback server's.
            System.setProperty(ApiEndpoint.ENDPOINT_PROPERTY, billing.getUrl());
            // DeviceInfo.getAndroidId returns this value, the same id the later calls pass and
            // query by.
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
            // A null path gives an in-memory database that is lost on close; Purchase.save and
            // listByUser create its table when needed.
            SQLiteDatabase database = SQLiteDatabase.create(null);

            // No purchase was added to BillingStandIn, so each reply it sends lists none.
            new ProductPurchaseFetcher().requestPurchases(context, database, "example-service", "example-secret", "coins");
            new HistoryFetcher().requestHistory("example-service", "example-secret", "example-device", "example-device", database, 10000);
            System.out.println("Purchases stored for example-device: "
                    + Purchase.listByUser(database, "example-device").stream().map(Purchase::getId).toList());

            // Robolectric starts with an active network, and SessionStoreTest expects such an
            // upload to be posted at once and leave no session file.
            new SessionStore().upload(context, new JSONObject().put("session", 1));
            System.out.println("Online upload: the stand-in received " + billing.getSessions()
                    + "; session file there: " + SessionStore.getSessionFile(context).exists());

            // A null active network makes the device look offline, and SessionStoreTest expects
            // the session to be kept in the file and StatusUpdateService to be scheduled.
            shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            new SessionStore().upload(context, new JSONObject().put("session", 2));
            System.out.println("Offline upload: the stand-in received " + billing.getSessions()
                    + "; session file there: " + SessionStore.getSessionFile(context).exists());
            // The database is closed inside the block, before the server stops.
            database.close();
        }
    }
}
