/*
 * Downloads a user's purchase history from the billing service and adds to the local database
 * every purchase it does not already hold for that user. requestHistory stores its arguments in
 * fields, builds a query URL signed with the secret and executes it with the given timeout.
 * onResponse uses the stored database and userId to compare the server list with the stored list
 * by purchase id. Stored purchases that are absent from the reply are left untouched.
 */
package mp.lib;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import mp.lib.model.Purchase;

public final class HistoryFetcher extends ApiRequest {
    private SQLiteDatabase database;
    private String serviceId;
    private String secret;
    private String userId;
    private String androidId;

    public void requestHistory(String serviceId, String secret, String deviceId, String androidId, SQLiteDatabase database, int timeoutInMillis) {
        // request params
        this.serviceId = serviceId;
        this.secret = secret;
        // deviceId is sent as user_id and is also the key used later to look up the stored
        // purchases.
        this.userId = deviceId;
        this.androidId = androidId;
        this.database = database;

        RequestBuilder request = new RequestBuilder();

        SignedUriBuilder httpParams = new SignedUriBuilder(newUriBuilder("https://api.billing.example/"));
        httpParams.appendPath("api");
        httpParams.appendPath("in-app-payments");
        httpParams.appendPath("history.xml");
        httpParams.appendQueryParameter("service_id", this.serviceId);
        httpParams.appendQueryParameter("user_id", this.userId);
        httpParams.appendQueryParameter("android_id", this.androidId);
        // sign is called after the last query parameter is appended, and build only after signing.
        httpParams.sign(this.secret);

        execute(request.url(httpParams.build().toString()).timeout(timeoutInMillis).header("Accept", "application/xml").build());
    }

    @Override protected void onResponse(HttpResponse response) throws IOException {
        super.onResponse(response);

        // A non-200 reply ends handling quietly, without touching the database or raising an
        // exception.
        if (response.getStatusCode() != 200) {
            return;
        }

        try {
            // Read once before the loop and not updated, so if the reply holds the same new id
            // twice, both copies are saved.
            List<Purchase> storedPurchases = Purchase.listByUser(database, userId);

            HistoryParser parser = new HistoryParser();
            List<Purchase> freshPurchases = parser.parse(response.getBody());
            // Nested linear scan by id. Example: stored ids {a, b} and fresh ids {b, c} give only c
            // being saved. TextUtils.equals also treats two null ids as equal.
            for (Purchase freshPurchase : freshPurchases) {
                boolean found = false;
                for (Purchase storedPurchase : storedPurchases) {
                    if (TextUtils.equals(storedPurchase.getId(), freshPurchase.getId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    freshPurchase.save(database);
                }
            }
        } finally {
            response.getBody().close();
        }
    }
}
