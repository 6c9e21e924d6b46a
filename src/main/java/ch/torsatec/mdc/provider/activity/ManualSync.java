/*
 * Activity without a layout that forces a full sync for the first ch.torsatec.account account and
 * then closes at once.
 */
package ch.torsatec.mdc.provider.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.widget.Toast;

import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;
import ch.torsatec.mdc.weighting.R;

/**
 * Requests the product sync, with the configuration, and the contract sync now.
 */
public class ManualSync extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an account there is nothing to sync, so only a message is shown.
        Account account = TorsatecAccount.get(this);
        if (account == null) {
            Toast.makeText(this, R.string.no_account, Toast.LENGTH_LONG).show();
        } else {
            // Resetting lastSyncConfig to "0" makes the next product sync fetch /config again.
            AccountManager.get(this).setUserData(account, "lastSyncConfig", "0");
            Bundle extras = new Bundle();
            // Manual and expedited ask the sync manager to run now, ignoring the automatic-sync
            // setting and backoff.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, Products.AUTHORITY, extras);
            ContentResolver.requestSync(account, Contracts.AUTHORITY, extras);
            Toast.makeText(this, R.string.sync_started, Toast.LENGTH_SHORT).show();
        }
        // Runs on both paths, so the activity never stays on screen.
        finish();
    }
}
