/*
 * Runs both sync authorities. The product sync replaces the local products, and the configuration
 * when due, from the server's JSON. The contract sync uploads CLOSED contracts with their
 * positions and named values, and deletes each one after its upload. All HTTP goes through
 * TorsatecAccount.request and all writes through the ContentResolver, so DataProvider fills in
 * path columns and notifies observers. onPerformSync records lastSync only when the whole pass
 * succeeded.
 */
package ch.torsatec.mdc.provider.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Product sync: GET /products, and GET /config while lastSyncConfig is "0" or missing. Contract
 * sync: each CLOSED contract is sent as POST /contracts and deleted once the server took it.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    static final String TAG = SyncAdapter.class.getSimpleName();

    public SyncAdapter(Context context) {
        // autoInitialize true lets the framework handle initialization syncs by marking the
        // account syncable.
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        AccountManager am = AccountManager.get(getContext());
        try {
            // Any authority other than the product one is taken as the contract sync.
            if (Products.AUTHORITY.equals(authority)) {
                syncProducts(account);
            } else {
                syncContracts(account);
            }
            // Reached only when no exception was thrown; TorsatecAccount.lastSyncSince reads this
            // value.
            am.setUserData(account, "lastSync", Long.toString(System.currentTimeMillis()));
        } catch (AuthenticatorException ex) {
            // Each kind of failure goes into its own SyncResult counter, which the sync manager
            // reads to judge the run.
            syncResult.stats.numAuthExceptions++;
            Log.w(TAG, ex);
        } catch (IOException ex) {
            syncResult.stats.numIoExceptions++;
            Log.w(TAG, ex);
        } catch (JSONException ex) {
            syncResult.stats.numParseExceptions++;
            Log.w(TAG, ex);
        }
    }

    private String request(Account account, String path, String body) throws IOException, AuthenticatorException {
        // Buffers the whole response and then decodes it as UTF-8. request closes the stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TorsatecAccount.request(getContext(), account, path, body, out);
        return out.toString("UTF-8");
    }

    private void syncProducts(Account account) throws IOException, AuthenticatorException, JSONException {
        ContentResolver cr = getContext().getContentResolver();
        // Parsed before the delete, so a failed request or bad JSON leaves the old products in
        // place.
        JSONArray products = new JSONArray(request(account, "/products", null));
        // Deleting on the collection URI removes every product. Each array element is then
        // inserted with its serverId and name.
        cr.delete(Products.Product.CONTENT_URI, null, null);
        insertAll(Products.Product.CONTENT_URI, products, "serverId", "name");

        AccountManager am = AccountManager.get(getContext());
        String lastSyncConfig = am.getUserData(account, "lastSyncConfig");
        // Config is fetched when it was never synced or was reset to "0" by ManualSync. Afterwards
        // the key holds a timestamp, and the fetch is skipped.
        if (lastSyncConfig == null || "0".equals(lastSyncConfig)) {
            JSONObject config = new JSONObject(request(account, "/config", null));
            cr.delete(Configuration.ContractType.CONTENT_URI, null, null);
            // Deleting the orders also removes their order positions through the cascade.
            cr.delete(Configuration.Order.CONTENT_URI, null, null);
            cr.delete(Configuration.Person.CONTENT_URI, null, null);
            insertAll(Configuration.ContractType.CONTENT_URI, config.getJSONArray("contractTypes"),
                    "serverId", "orderGroupId", "reportType");
            insertAll(Configuration.Person.CONTENT_URI, config.getJSONArray("persons"), "serverId", "name", "pn");
            JSONArray orders = config.getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // The returned row URI, e.g. .../order/4, addresses this order's positions, so
                // they get orderId 4.
                Uri orderUri = cr.insert(Configuration.Order.CONTENT_URI, values(order,
                        "serverId", "name", "partnerName", "orderDate", "resourceId", "groupServerId"));
                insertAll(Configuration.OrderPosition.contentUri(orderUri), order.getJSONArray("positions"),
                        "minQuantity", "maxQuantity");
            }
            // Set only after all config rows are written. A failure before this leaves it
            // unchanged, so the next product sync fetches /config again.
            am.setUserData(account, "lastSyncConfig", Long.toString(System.currentTimeMillis()));
        }
    }

    /**
     * Inserts each element through the resolver, so DataProvider supplies the path columns and the
     * notifications.
     */
    private void insertAll(Uri uri, JSONArray rows, String... keys) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            getContext().getContentResolver().insert(uri, values(rows.getJSONObject(i), keys));
        }
    }

    /**
     * Every key is required: getString throws JSONException when one is missing. Values are put as
     * strings, leaving conversion to the column's type.
     */
    private static ContentValues values(JSONObject json, String... keys) throws JSONException {
        ContentValues values = new ContentValues();
        for (String key : keys) {
            values.put(key, json.getString(key));
        }
        return values;
    }

    private void syncContracts(Account account) throws IOException, AuthenticatorException, JSONException {
        ContentResolver cr = getContext().getContentResolver();
        // Selects contracts whose contractState is the CLOSED ordinal, "2".
        Cursor c = cr.query(Contracts.Contract.CONTENT_URI, null, "contractState = ?",
                new String[]{Integer.toString(Contracts.Contract.ContractState.CLOSED.ordinal())}, null);
        try {
            while (c.moveToNext()) {
                JSONObject contract = new JSONObject();
                // Every contract column goes into the JSON under its own name, typed by value.
                for (int i = 0; i < c.getColumnCount(); i++) {
                    contract.put(c.getColumnName(i), value(c, i));
                }
                // Builds the row URI from _id, e.g. .../contract/7. The position and config URIs
                // are built from it.
                Uri contractUri = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, contract.getLong("_id"));
                JSONArray positions = new JSONArray();
                // The path filter restricts the query to contractId 7; only _id and quantity are
                // read.
                Cursor p = cr.query(Contracts.Position.contentUri(contractUri), new String[]{"_id", "quantity"}, null, null, null);
                while (p.moveToNext()) {
                    JSONObject config = new JSONObject();
                    Uri positionUri = ContentUris.withAppendedId(Contracts.Position.contentUri(contractUri), p.getLong(0));
                    Cursor v = cr.query(Contracts.ConfigPosition.contentUri(positionUri),
                            new String[]{"name", "coalesce(decimalValue, integerValue, stringValue)"}, null, null, null);
                    while (v.moveToNext()) {
                        // If a name repeats, put overwrites it and the last row wins.
                        config.put(v.getString(0), value(v, 1));
                    }
                    v.close();
                    // Each position is sent as its quantity and config; its own _id is not sent.
                    positions.put(new JSONObject().put("quantity", value(p, 1)).put("config", config));
                }
                p.close();
                contract.put("positions", positions);
                // The response is ignored. A failure throws here, before the delete, so the
                // contract stays for the next sync.
                request(account, "/contracts", contract.toString());
                // Deleting the contract cascades to its positions and their config rows.
                cr.delete(contractUri, null, null);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Keeps SQLite's storage type in the JSON: integers as long, reals as double, text as string.
     * Null and blobs become JSONObject.NULL.
     */
    private static Object value(Cursor c, int i) {
        switch (c.getType(i)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return c.getLong(i);
            case Cursor.FIELD_TYPE_FLOAT:
                return c.getDouble(i);
            case Cursor.FIELD_TYPE_STRING:
                return c.getString(i);
            default:
                return JSONObject.NULL;
        }
    }
}
