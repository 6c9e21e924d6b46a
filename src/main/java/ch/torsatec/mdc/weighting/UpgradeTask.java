/*
 * Downloads the app package on a background thread. On the main thread it then either shows the
 * failure as a toast or opens the file with the package-archive MIME type for the installer.
 * doInBackground returns null on success or an error message, and onPostExecute branches on that.
 * The target file has a fixed name in the external cache, so each run overwrites the previous
 * download.
 */
package ch.torsatec.mdc.weighting;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import ch.torsatec.mdc.provider.sync.TorsatecAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads GET {server}/app into the external cache and hands it to the system's package
 * installer, which asks the user. A failure is shown as a Toast.
 */
public class UpgradeTask extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final File file;

    public UpgradeTask(Context context) {
        this.context = context;
        this.file = new File(context.getExternalCacheDir(), "upgrade.apk");
    }

    @Override
    protected String doInBackground(Void... params) {
        Account account = TorsatecAccount.get(context);
        if (account == null) {
            // Without an account no request is made, and this message reaches onPostExecute.
            return context.getString(R.string.no_account);
        }
        try {
            TorsatecAccount.request(context, account, "/app", null, new FileOutputStream(file));
            return null;
        } catch (IOException | AuthenticatorException ex) {
            return context.getString(R.string.download_failed, ex.getMessage());
        }
    }

    @Override
    protected void onPostExecute(String error) {
        if (error != null) {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        } else {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an Activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
