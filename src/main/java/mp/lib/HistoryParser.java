/*
 * Reads the billing service's purchase XML: a <purchases> root with one
 * <purchase id="" user="" product="" signature=""/> element a purchase. parse gives every purchase
 * in the reply; readPurchases gives their attributes, which PurchaseParser also reads.
 */
package mp.lib;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mp.lib.model.Purchase;

public final class HistoryParser {
    public List<Purchase> parse(InputStream in) throws IOException {
        List<Purchase> purchases = new ArrayList<>();
        for (Map<String, String> purchase : readPurchases(in))
            purchases.add(new Purchase(purchase.get("id"), purchase.get("user"), purchase.get("product")));
        return purchases;
    }

    static List<Map<String, String>> readPurchases(InputStream in) throws IOException {
        List<Map<String, String>> purchases = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"purchase".equals(parser.getName())) continue;
                Map<String, String> attributes = new HashMap<>();
                for (int i = 0; i < parser.getAttributeCount(); i++)
                    attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                purchases.add(attributes);
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return purchases;
    }
}
