/*
 * Gives each subclass test a fresh in-memory database, the device id "device" and a new
 * BillingStandIn that knows service "svc" with secret "secret". The endpoint property sends
 * library requests to that server; afterwards the property is cleared and both server and database
 * are closed. purchaseIds reads back the stored purchase ids of one user.
 */
package mp.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mp.lib.model.Purchase;
import mp.stub.BillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Points the library at a new stand-in that knows service "svc" with secret "secret". */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTestBase {
    /**
     * Tests set the endpoint to port 1 on loopback so that requests fail with a connection error.
     */
    static final String UNREACHABLE = "http://127.0.0.1:1";
    Context context;
    SQLiteDatabase database;
    BillingStandIn billing;

    @Before public void startBilling() throws IOException {
        context = RuntimeEnvironment.getApplication();
        database = SQLiteDatabase.create(null);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device");
        billing = new BillingStandIn();
        billing.addService("svc", "secret");
        System.setProperty(ApiEndpoint.ENDPOINT_PROPERTY, billing.getUrl());
    }

    @After public void stopBilling() {
        // Clearing the property first keeps a test's endpoint, such as UNREACHABLE, from carrying
        // over into the next test.
        System.clearProperty(ApiEndpoint.ENDPOINT_PROPERTY);
        billing.close();
        database.close();
    }

    List<String> purchaseIds(String userId) {
        List<String> ids = new ArrayList<>();
        // listByUser has no ORDER BY, so the order is whatever SQLite returns, which the tests
        // compare with insertion order.
        for (Purchase purchase : Purchase.listByUser(database, userId)) ids.add(purchase.getId());
        return ids;
    }
}
