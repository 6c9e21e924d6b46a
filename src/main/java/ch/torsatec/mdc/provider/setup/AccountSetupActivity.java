/*
 * Shows account_setup and, on save, stores the entered server, user and password as a
 * ch.torsatec.account account. It then enables automatic sync for products and contracts.
 */
package ch.torsatec.mdc.provider.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;
import ch.torsatec.mdc.weighting.R;

/**
 * Creates the account (or sets password and server of an existing one) and turns its syncs on.
 */
public class AccountSetupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup);
    }

    public void save(View v) {
        String server = text(R.id.server);
        String user = text(R.id.user);
        String password = text(R.id.password);
        // Fields are trimmed first, so whitespace-only input counts as missing.
        if (server.isEmpty() || user.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.field_missing, Toast.LENGTH_LONG).show();
            return;
        }
        AccountManager am = AccountManager.get(this);
        Account account = new Account(user, TorsatecAccount.TYPE);
        // Returns false when an account of that name already exists. The following setPassword and
        // setUserData update it either way.
        am.addAccountExplicitly(account, password, null);
        am.setPassword(account, password);
        am.setUserData(account, "server", server);
        for (String authority : new String[]{Products.AUTHORITY, Contracts.AUTHORITY}) {
            // Syncable 1 for both authorities lets their sync adapters run for this account.
            ContentResolver.setIsSyncable(account, authority, 1);
            // Automatic sync lets the framework start syncs without a manual request.
            ContentResolver.setSyncAutomatically(account, authority, true);
        }
        finish();
    }

    private String text(int id) {
        // Reads the trimmed text of the EditText with this id.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
