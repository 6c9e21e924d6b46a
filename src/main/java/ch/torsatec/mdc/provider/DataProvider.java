/*
 * Serves every content URI of the app from one SQLite database, driven by the PATHS table. A URI
 * is matched to its row, and the row gives the table and the column filters taken from path
 * segments. query, update and delete AND those filters onto the caller's selection, while insert
 * writes them into the values instead. Each write notifies observers of the URI, and query
 * registers its cursor on that URI. Inserting a contract also creates its first position, and
 * call("close") turns a contract or position CLOSED through update.
 */
package ch.torsatec.mdc.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import ch.torsatec.mdc.provider.contracts.Contracts;

/**
 * One SQLite database behind the authorities ch.torsatec.content.config, .product and .contract.
 */
public class DataProvider extends ContentProvider {
    /**
     * By match code: authority, path, table, then pairs of a column and the index of the path
     * segment that it must equal.
     */
    private static final String[] PATHS = {
            "config contracttype contracttype",
            "config order orders",
            "config order/# orders _id 1",
            "config order/#/position orderposition orderId 1",
            "config person person",
            "product product product",
            "product product/* product serverId 1",
            "contract contract contract",
            "contract contract/# contract _id 1",
            "contract contract/#/position position contractId 1",
            "contract contract/#/position/# position _id 3",
            "contract contract/#/position/#/config config positionId 3",
            "contract contract/#/position/#/config/* config positionId 3 name 5"};
    /**
     * Run once, when the database file is first created. The REFERENCES ... ON DELETE CASCADE
     * clauses only act because onConfigure turns foreign keys on.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE contracttype(_id INTEGER PRIMARY KEY, serverId TEXT, orderGroupId TEXT, reportType INTEGER)",
            "CREATE TABLE orders(_id INTEGER PRIMARY KEY, serverId TEXT, name TEXT, partnerName TEXT, orderDate TEXT, resourceId TEXT, groupServerId TEXT)",
            "CREATE TABLE orderposition(_id INTEGER PRIMARY KEY, orderId INTEGER REFERENCES orders ON DELETE CASCADE, minQuantity REAL, maxQuantity REAL)",
            "CREATE TABLE person(_id INTEGER PRIMARY KEY, serverId TEXT, name TEXT, pn TEXT)",
            "CREATE TABLE product(_id INTEGER PRIMARY KEY, serverId TEXT, name TEXT)",
            "CREATE TABLE contract(_id INTEGER PRIMARY KEY, reporterId TEXT, contractType TEXT, orderId TEXT, partnerName TEXT, contractDate1 INTEGER, contractState INTEGER)",
            "CREATE TABLE position(_id INTEGER PRIMARY KEY, contractId INTEGER REFERENCES contract ON DELETE CASCADE, quantity REAL, positionState INTEGER)",
            "CREATE TABLE config(_id INTEGER PRIMARY KEY, positionId INTEGER REFERENCES position ON DELETE CASCADE, name TEXT, decimalValue REAL, integerValue INTEGER, stringValue TEXT)"};
    /**
     * The match code is the index into PATHS, so target can read the row back from it.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; i++) {
            String[] p = PATHS[i].split(" ");
            // The first word becomes the authority, e.g. "contract" gives
            // ch.torsatec.content.contract. In the path, "#" matches a number segment and "*"
            // matches any segment.
            MATCHER.addURI("ch.torsatec.content." + p[0], p[1], i);
        }
    }

    /**
     * Created in onCreate; the database itself opens lazily at the first get*Database call.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1: onCreate runs only when mdc.db does not exist yet.
        helper = new SQLiteOpenHelper(getContext(), "mdc.db", null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                // SQLite leaves foreign keys off on each connection. Without this, deleting a
                // contract or position would not cascade to its positions and config rows.
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // No database is opened here; returning true only reports that the provider started.
        return true;
    }

    /**
     * Gives the split PATHS row of the URI. For example, .../contract/7/position gives [contract,
     * contract/#/position, position, contractId, 1].
     */
    private static String[] target(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            // An unmatched URI fails every operation rather than touching some table.
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return PATHS[code].split(" ");
    }

    /**
     * ANDs one "column = ?" for each pair after field 2 onto the caller's selection. For example,
     * contract/7/position/3/config/weight yields positionId = ? and name = ? joined by AND.
     */
    private static String where(String[] t, String selection) {
        for (int i = 3; i < t.length; i += 2) {
            selection = DatabaseUtils.concatenateWhere(selection, t[i] + " = ?");
        }
        return selection;
    }

    /**
     * Appends the path segment values after the caller's arguments, in the same pair order as
     * where, so the placeholders line up. For the config/weight example, segments
     * [contract,7,position,3,config,weight] add "3" (index 3) and "weight" (index 5).
     */
    private static String[] args(String[] t, Uri uri, String[] selectionArgs) {
        for (int i = 3; i < t.length; i += 2) {
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{uri.getPathSegments().get(Integer.parseInt(t[i + 1]))});
        }
        return selectionArgs;
    }

    /** The values with the columns that the path names, e.g. the contractId of contract/#/position. */
    private static ContentValues withPath(String[] t, Uri uri, ContentValues values) {
        // Works on a copy. A path column overwrites a key of the same name that the caller set.
        ContentValues v = new ContentValues(values);
        for (int i = 3; i < t.length; i += 2) {
            v.put(t[i], uri.getPathSegments().get(Integer.parseInt(t[i + 1])));
        }
        return v;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        // The table is field 2. The path filters are ANDed with the caller's selection, so
        // contract/7 can only return row 7.
        Cursor c = helper.getReadableDatabase().query(t[2], projection, where(t, selection),
                args(t, uri, selectionArgs), null, null, sortOrder);
        // Lets a later notifyChange on this URI reach the cursor's observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are declared; every URI reports none.
        return null;
    }

    /** A contract is inserted OPEN, together with its one OPEN position. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Path columns go into the values, so a row inserted at contract/7/position gets
        // contractId 7.
        ContentValues v = withPath(t, uri, values);
        if ("contract".equals(t[2])) {
            // The state is forced to OPEN, whatever the caller passed.
            v.put("contractState", Contracts.Contract.ContractState.OPEN.ordinal());
        }
        // insertOrThrow raises SQLException on a constraint failure instead of returning -1.
        long id = db.insertOrThrow(t[2], null, v);
        if ("contract".equals(t[2])) {
            // Companion position: its contractId is the new row id, and quantity stays null until
            // set.
            ContentValues p = new ContentValues();
            p.put("contractId", id);
            p.put("positionState", Contracts.Position.PositionState.OPEN.ordinal());
            db.insertOrThrow("position", null, p);
        }
        notifyChange(uri);
        // Appends the new row id to the insert URI, e.g. inserting at .../contract with new id 12
        // returns .../contract/12.
        return ContentUris.withAppendedId(uri, id);
    }

    /** Updating .../config/<name> sets that named value, creating it when absent. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The path filters restrict the update, e.g. contract/7 changes only row 7.
        int n = db.update(t[2], values, where(t, selection), args(t, uri, selectionArgs));
        if (n == 0 && t.length > 5) {
            db.insertOrThrow(t[2], null, withPath(t, uri, values));
            n = 1;
        }
        notifyChange(uri);
        return n;
    }

    /** Positions and their values go along with their contract (ON DELETE CASCADE). */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        // With no extra selection, contract/7 deletes that contract and cascades to its positions
        // and their config rows. A bare collection URI deletes every row of its table.
        int n = helper.getWritableDatabase().delete(t[2], where(t, selection), args(t, uri, selectionArgs));
        notifyChange(uri);
        return n;
    }

    /** "close" sets the contract or position in the extra "uri" CLOSED. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method name does nothing, and null is returned.
        if ("close".equals(method)) {
            // The URI names the row, e.g. .../contract/7 or .../contract/7/position/3.
            Uri uri = extras.getParcelable("uri");
            String table = target(uri)[2];
            ContentValues v = new ContentValues();
            // The column is the table name plus "State", so contractState or positionState. It
            // gets the matching CLOSED ordinal: 2 for a contract, 1 for a position.
            v.put(table + "State", "contract".equals(table) ? Contracts.Contract.ContractState.CLOSED.ordinal()
                    : Contracts.Position.PositionState.CLOSED.ordinal());
            // Goes through update, so the path filters restrict it to the one row and observers
            // are notified.
            update(uri, v, null, null);
        }
        return null;
    }
}
