/*
 * Fetches the purchase records for one product on this device from the billing service and saves
 * the parsed purchase into a local SQLite database. requestPurchases checks its arguments, copies
 * them into fields, builds a signed path URL and passes it to execute. onResponse later rebuilds a
 * PurchaseParser from those same fields, so requestPurchases must set them before a response is
 * handled. Any failure while parsing reaches the caller as an IOException.
 */
package mp.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

import mp.lib.model.Purchase;

public final class ProductPurchaseFetcher extends ApiRequest {
    private SQLiteDatabase database;
    private Context context;
    private String serviceId;
    private String secret;
    private String productId;
    private String androidId;

    @Override protected void onResponse(HttpResponse response) throws IOException {
        super.onResponse(response);

        // A null response, any status other than 200, or a missing body counts as failure, and
        // nothing is saved.
        if (response == null || response.getStatusCode() != 200 || response.getBody() == null) throw new IOException();

        try {
            PurchaseParser parser = new PurchaseParser(serviceId, secret, productId, androidId);
            Purchase purchase = parser.parse(response.getBody());
            response.getBody().close();

            // A null parse result writes nothing to the database.
            if (purchase != null) {
                purchase.save(database);
            }

        } catch (IOException e) {
            // IOExceptions pass through unchanged; any other exception is first reported through
            // ErrorReporter and then turned into a plain IOException, so callers see a single
            // failure type.
            throw e;
        } catch (Exception e) {
            ErrorReporter.report(e);
            throw new IOException();
        } finally {
            if (response.getBody() != null) {
                response.getBody().close();
            }
        }
    }

    /**
     * Returns without sending anything when serviceId, productId or secret is null or empty;
     * context and database are not checked.
     */
    public void requestPurchases(Context context, final SQLiteDatabase database, final String serviceId, final String secret, final String productId) {
        // checking incoming params
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(productId) || TextUtils.isEmpty(secret))
            return;

        this.database = database;
        this.context = context;
        this.serviceId = serviceId;
        this.secret = secret;
        this.productId = productId;

        // Kept in a field so onResponse can pass the same device id to PurchaseParser.
        this.androidId = DeviceInfo.getAndroidId(this.context);

        RequestBuilder request = new RequestBuilder();
        // The secret feeds only the signature; the path carries service, device and product ids
        // and then the signature, each segment percent-encoded by Uri.Builder.appendPath.
        String signature = createSignature(this.serviceId, DeviceInfo.getAndroidId(this.context), this.productId, this.secret);

        Uri.Builder path = newUriBuilder("https://a.billing.example/");
        path.appendPath("api");
        path.appendPath("in-app-payments");
        path.appendPath("list-by-product");
        path.appendPath(serviceId);
        path.appendPath(androidId);
        path.appendPath(productId);
        path.appendPath(signature);

        execute(request.url(path.build().toString()).header("Accept", "application/xml").build());
    }
}
