/*
 * Finds the app's account and performs its HTTP requests. The URL is the account's "server" user
 * data plus the path, with the account name and stored password as credentials. lastSyncSince
 * turns the stored lastSync timestamp into an age for display.
 */
package ch.torsatec.mdc.provider.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The first account of type ch.torsatec.account: its user data holds "server" (the base URL),
 * "lastSync" and "lastSyncConfig" (milliseconds, as text).
 */
public class TorsatecAccount {
    public static final String TYPE = "ch.torsatec.account";

    public static Account get(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(TYPE);
        // With several accounts, the first one AccountManager returns is used. With none, the
        // result is null.
        return accounts.length > 0 ? accounts[0] : null;
    }

    /** Milliseconds since the last successful sync, Long.MAX_VALUE when there was none. */
    public static long lastSyncSince(Context context) {
        Account account = get(context);
        String lastSync = account == null ? null : AccountManager.get(context).getUserData(account, "lastSync");
        // For example, lastSync "1000" at current time 61000 gives 60000 ms. A non-numeric value
        // throws NumberFormatException.
        return lastSync == null ? Long.MAX_VALUE : System.currentTimeMillis() - Long.parseLong(lastSync);
    }

    /**
     * Sends a request to the account's server with Basic auth (a POST when body is given) and
     * copies the answer into out. 401 throws AuthenticatorException, other failures IOException.
     */
    public static void request(Context context, Account account, String path, String body, OutputStream out)
            throws IOException, AuthenticatorException {
        AccountManager am = AccountManager.get(context);
        // The path is appended to the server text unchanged. The connection is only made at the
        // first request or response call.
        HttpURLConnection con = (HttpURLConnection) new URL(am.getUserData(account, "server") + path).openConnection();
        String credentials = account.name + ":" + am.getPassword(account);
        // NO_WRAP keeps the Base64 value on one line, since a line break inside a header value
        // would break it.
        con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
        try {
            if (body != null) {
                // setDoOutput makes HttpURLConnection send a POST. Without a body it sends the
                // default GET.
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.getOutputStream().write(body.getBytes("UTF-8"));
            }
            // getResponseCode sends the request and reads the status. 401 is checked before
            // getInputStream, which would throw a plain IOException for it.
            if (con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new AuthenticatorException("not authorized: " + path);
            }
            // For other error statuses, getInputStream throws IOException.
            InputStream in = con.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which stops the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
        } finally {
            // out is always closed, even on failure, so the caller's buffer is complete once this
            // returns.
            out.close();
            con.disconnect();
        }
    }
}
