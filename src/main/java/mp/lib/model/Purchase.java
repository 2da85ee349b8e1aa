/*
 * A purchase as the library stores it: its id, the user (device) id it belongs to and its product,
 * one row each in the purchases table, which save and listByUser create where it is missing.
 */
package mp.lib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {
    static final String SCHEMA = "CREATE TABLE IF NOT EXISTS purchases (id TEXT, user_id TEXT, product_id TEXT)";

    private final String id;
    private final String userId;
    private final String productId;

    public Purchase(String id, String userId, String productId) {
        this.id = id;
        this.userId = userId;
        this.productId = productId;
    }

    public String getId() {
        return id;
    }

    public void save(SQLiteDatabase database) {
        database.execSQL(SCHEMA);
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("user_id", userId);
        values.put("product_id", productId);
        database.insert("purchases", null, values);
    }

    public static List<Purchase> listByUser(SQLiteDatabase database, String userId) {
        database.execSQL(SCHEMA);
        List<Purchase> purchases = new ArrayList<>();
        Cursor cursor = database.query("purchases", new String[]{"id", "user_id", "product_id"},
                "user_id = ?", new String[]{userId}, null, null, null);
        try {
            while (cursor.moveToNext())
                purchases.add(new Purchase(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        } finally {
            cursor.close();
        }
        return purchases;
    }
}
