/*
 * Shows one padded text view with the app version, account, resource id, scale address and minutes
 * since the last sync, formatted by the info_text string.
 */
package ch.torsatec.mdc.weighting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;

/**
 * App version, account, station product, scale address and the age of the last sync.
 */
public class InfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // If the package info cannot be found, "?" is shown instead of failing.
            version = "?";
        }
        Account account = TorsatecAccount.get(this);
        String accountText = account == null ? getString(R.string.no_account)
                : account.name + " @ " + AccountManager.get(this).getUserData(account, "server");
        long lastSync = TorsatecAccount.lastSyncSince(this);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(getString(R.string.info_text, version, accountText, Preferences.getResourceId(this),
                Preferences.getScaleAddress(this), lastSync == Long.MAX_VALUE ? "-" : lastSync / 60000 + " min"));
        setContentView(text);
    }
}
