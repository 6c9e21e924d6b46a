/*
 * Tests account creation with its sync flags, the product sync that also brings the configuration,
 * and the contract upload including a rejected login. It also tests the manual sync screen. serve
 * takes file names and contents and yields a server address. Uploaded bodies appear under
 * serverDir. Results are read back through the content providers with value.
 */
package ch.torsatec.mdc.weighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.activity.ManualSync;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.sync.SyncAdapter;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SyncTest extends AppTest {
    /**
     * Holds one contract type, one order for resource R1 in group G1 with a single position from
     * 500 to 520, and one person. The product sync test reads each of these back from its own
     * table.
     */
    static final String CONFIG = "{\"contractTypes\":[{\"serverId\":\"CT1\",\"orderGroupId\":\"G1\",\"reportType\":0}],"
            + "\"orders\":[{\"serverId\":\"O1\",\"name\":\"Order 1\",\"partnerName\":\"Partner 1\",\"orderDate\":\"2026-12-15\","
            + "\"resourceId\":\"R1\",\"groupServerId\":\"G1\",\"positions\":[{\"minQuantity\":500,\"maxQuantity\":520}]}],"
            + "\"persons\":[{\"serverId\":\"P1\",\"name\":\"Anna\",\"pn\":\"7\"}]}";

    @Test
    public void accountSetupRefusesAnEmptyField() throws Exception {
        // An empty user name must leave the app without an account.
        setUpAccount("http://127.0.0.1:1", "", "secret");
        assertNull(TorsatecAccount.get(app));
        setUpAccount("http://127.0.0.1:1", "anna", "secret");
        Account account = TorsatecAccount.get(app);
        assertEquals("anna", account.name);
        assertEquals("http://127.0.0.1:1", AccountManager.get(app).getUserData(account, "server"));
        // The new account must be syncable for contracts and must sync products automatically.
        assertEquals(1, ContentResolver.getIsSyncable(account, Contracts.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, Products.AUTHORITY));
    }

    @Test
    public void productSyncBringsConfigurationAndHidesTheWarning() throws Exception {
        setUpAccount(serve("products.json", "[{\"serverId\":\"R1\",\"name\":\"Brot\"}]", "config.json", CONFIG), "anna", "secret");
        Preferences.setResourceId(app, "R1");
        start();
        // Before any sync has run, the warning is visible.
        assertTrue(shown(R.id.sync_warning_text));
        // O9 is not among the orders in CONFIG. After the sync, the model must report
        // CURRENT_ORDER_CLOSED.
        model.setCurrentOrder(new WeightingModel.OrderData("Order 9", "O9", 1, 2));
        runRequestedSyncs();

        assertEquals("Brot", value(Products.Product.CONTENT_URI, "name", "serverId = ?", "R1"));
        assertEquals("0", value(Configuration.ContractType.CONTENT_URI, "reportType", "orderGroupId = ?", "G1"));
        assertEquals("Anna", value(Configuration.Person.CONTENT_URI, "name", "pn = ?", "7"));
        // The order row is found by server id and date. Its _id builds the order URI under which
        // its positions are listed.
        String order = value(Configuration.Order.CONTENT_URI, "_id", "serverId = ? AND orderDate = ?", "O1", "2026-12-15");
        Uri orderUri = Uri.withAppendedPath(Configuration.Order.CONTENT_URI, order);
        // The 520 from the JSON reads back as "520.0", so the quantity is kept as a real number.
        assertEquals("520.0", value(Configuration.OrderPosition.contentUri(orderUri), "maxQuantity", null));
        // A finished configuration sync leaves lastSyncConfig at a value other than "0", the value
        // that manual sync writes.
        assertNotEquals("0", AccountManager.get(app).getUserData(TorsatecAccount.get(app), "lastSyncConfig"));
        assertEquals(WeightingModel.OrderState.CURRENT_ORDER_CLOSED, model.getOrderState());
        assertFalse(shown(R.id.sync_warning_text));
    }

    @Test
    public void contractSyncUploadsClosedContractsAndKeepsThemOn401() throws Exception {
        String address = serve();
        Uri contract = insert(Contracts.Contract.CONTENT_URI, "orderId", "O1");
        // The test inserts no position. One must exist right after the contract is inserted, and
        // its _id builds the URI for the config value "count".
        Uri position = Uri.withAppendedPath(Contracts.Position.contentUri(contract),
                value(Contracts.Position.contentUri(contract), "_id", null));
        insert(Uri.withAppendedPath(Contracts.ConfigPosition.contentUri(position), "count"), "integerValue", "2");
        Bundle close = new Bundle();
        close.putParcelable("uri", contract);
        // Closing goes through the provider's call method, with the contract URI passed in the
        // extras.
        app.getContentResolver().call(contract, "close", null, close);

        setUpAccount(address, "anna", "wrong");
        SyncResult result = new SyncResult();
        // With the wrong password, the adapter must count exactly one auth exception while the
        // contract row stays in place.
        new SyncAdapter(app).onPerformSync(TorsatecAccount.get(app), new Bundle(), Contracts.AUTHORITY, null, result);
        assertEquals(1, result.stats.numAuthExceptions);
        assertEquals("O1", value(contract, "orderId", null));

        setUpAccount(address, "anna", "secret");
        // The same SyncResult is reused, so its counters carry over from the failed run. They are
        // not checked again.
        new SyncAdapter(app).onPerformSync(TorsatecAccount.get(app), new Bundle(), Contracts.AUTHORITY, null, result);
        String upload = new String(Files.readAllBytes(new File(serverDir, "contracts/1.json").toPath()), "UTF-8");
        // The count inserted as integerValue 2 must be sent as a JSON integer inside "config".
        assertTrue(upload, upload.contains("\"orderId\":\"O1\"") && upload.contains("\"config\":{\"count\":2}"));
        // After a successful upload, the contract row is gone.
        assertNull(value(contract, "orderId", null));
    }

    @Test
    public void manualSyncRequestsBothSyncsOfTheAccount() throws Exception {
        // Without an account, opening ManualSync only shows the no_account toast.
        Robolectric.setupActivity(ManualSync.class);
        assertEquals(app.getString(R.string.no_account), ShadowToast.getTextOfLatestToast());
        setUpAccount("http://127.0.0.1:1", "anna", "secret");
        Robolectric.setupActivity(ManualSync.class);
        Account account = TorsatecAccount.get(app);
        // With an account, one sync is requested per authority and lastSyncConfig is reset to "0".
        assertEquals(1, ShadowContentResolver.getStatus(account, Products.AUTHORITY).syncRequests);
        assertEquals(1, ShadowContentResolver.getStatus(account, Contracts.AUTHORITY).syncRequests);
        assertEquals("0", AccountManager.get(app).getUserData(account, "lastSyncConfig"));
    }
}
