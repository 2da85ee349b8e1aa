/*
 * Reads the reply to a list-by-product request, in HistoryParser's form. parse gives the first
 * purchase whose signature matches the one made with the secret from the service, device, product
 * and purchase ids, or null when none does.
 */
package mp.lib;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import mp.lib.model.Purchase;

public final class PurchaseParser {
    private final String serviceId;
    private final String secret;
    private final String productId;
    private final String androidId;

    public PurchaseParser(String serviceId, String secret, String productId, String androidId) {
        this.serviceId = serviceId;
        this.secret = secret;
        this.productId = productId;
        this.androidId = androidId;
    }

    public Purchase parse(InputStream in) throws IOException {
        for (Map<String, String> purchase : HistoryParser.readPurchases(in)) {
            String id = purchase.get("id");
            if (ApiRequest.createSignature(serviceId, androidId, productId, id, secret).equals(purchase.get("signature")))
                return new Purchase(id, androidId, productId);
        }
        return null;
    }
}
