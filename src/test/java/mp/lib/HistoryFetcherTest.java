/*
 * Runs requestHistory against BillingStandIn. The tests expect the given user's purchases that are
 * missing from the database to be added once, other users' rows to be left alone, and nothing to
 * change when no server answers.
 */
package mp.lib;

import static org.junit.Assert.assertEquals;

import java.util.List;

import mp.lib.model.Purchase;

import org.junit.Test;

public class HistoryFetcherTest extends BillingTestBase {
    @Test public void addsTheUsersPurchasesThatTheDatabaseLacks() {
        new Purchase("a", "device", "prod").save(database);
        new Purchase("b", "device", "prod").save(database);
        new Purchase("x", "other", "prod").save(database);
        billing.addPurchase("svc", "device", "prod", "b");
        billing.addPurchase("svc", "device", "prod", "c");
        billing.addPurchase("svc", "other", "prod", "y");
        new HistoryFetcher().requestHistory("svc", "secret", "device", "android", database, 5000);
        // "b" is both stored and on the server yet appears once, "c" follows the stored rows, and
        // "y" belongs to "other", so it is not copied.
        assertEquals(List.of("a", "b", "c"), purchaseIds("device"));
        assertEquals(List.of("x"), purchaseIds("other"));
    }

    @Test public void leavesTheDatabaseWhenNoServerAnswers() {
        new Purchase("a", "device", "prod").save(database);
        // The @After in BillingTestBase clears this override.
        System.setProperty(ApiEndpoint.ENDPOINT_PROPERTY, UNREACHABLE);
        new HistoryFetcher().requestHistory("svc", "secret", "device", "android", database, 5000);
        assertEquals(List.of("a"), purchaseIds("device"));
    }
}
