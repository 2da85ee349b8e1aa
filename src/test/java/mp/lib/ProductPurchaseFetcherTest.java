/*
 * Runs requestPurchases against BillingStandIn for device "device" and checks which purchases it
 * stores. It also checks that PurchaseParser drops a purchase whose signature was made with a
 * different secret.
 */
package mp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class ProductPurchaseFetcherTest extends BillingTestBase {
    @Test public void storesThePurchaseHeldForTheProduct() {
        billing.addPurchase("svc", "device", "prod", "p1");
        new ProductPurchaseFetcher().requestPurchases(context, database, "svc", "secret", "prod");
        assertEquals(List.of("p1"), purchaseIds("device"));
    }

    @Test public void storesNothingWithoutAPurchaseOrA200Reply() {
        billing.addPurchase("svc", "device", "prod", "p1");
        // returns before it reads the null context
        new ProductPurchaseFetcher().requestPurchases(null, database, "svc", "secret", "");
        // With the wrong secret the signature does not match, so BillingStandIn answers 403.
        new ProductPurchaseFetcher().requestPurchases(context, database, "svc", "wrong", "prod");
        // The reply is a 200 with an empty list, because p1 belongs to "prod".
        new ProductPurchaseFetcher().requestPurchases(context, database, "svc", "secret", "other");
        assertEquals(List.of(), purchaseIds("device"));
    }

    @Test public void parserRejectsAReplySignedWithAnotherSecret() throws IOException {
        String reply = "<purchases><purchase id=\"p1\" signature=\""
                + ApiRequest.createSignature("svc", "device", "prod", "p1", "other") + "\"/></purchases>";
        assertNull(new PurchaseParser("svc", "secret", "prod", "device").parse(new ByteArrayInputStream(reply.getBytes())));
    }
}
