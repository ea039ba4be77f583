/*
 * Creates the app's SQLite file with its two tables; SQLiteOpenHelper calls onCreate only when the
 * file does not yet exist.
 */
package util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite store: the user's shipping addresses (shipping_address) and favourite
 * vouchers (favorites).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String NAME = "w38s.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database instead of
     * onCreate, so table changes must be made there.
     */
    private static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Province and city keep both their numeric id and their display name.
        db.execSQL("create table shipping_address (id integer primary key autoincrement, name text not null, phone text not null,"
                + " province_id integer not null, province text not null, city_id integer not null, city text not null,"
                + " postal_code text not null, address text not null)");
        // last_order defaults to 0, so an insert may leave it out.
        db.execSQL("create table favorites (id integer primary key autoincrement, product_id text not null, provider_id integer not null,"
                + " voucher_id integer not null, last_order integer not null default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
