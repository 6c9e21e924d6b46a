/*
 * Runs a Wi-Fi check every minute. scheduleAlarm sets a repeating AlarmManager alarm, whose
 * broadcast reaches Receiver, which starts this IntentService; onHandleIntent then checks the
 * connection once and logs the outcome.
 */
package ch.torsatec.mdc.weighting;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each alarm runs one check on the IntentService worker thread. It logs the Wi-Fi state and tries
 * to reconnect when there is no connection info or no SSID: none, or the platform's unknown-SSID
 * placeholder that a disconnected device reports.
 */
public class WifiMonitoringService extends IntentService {

    public WifiMonitoringService() {
        super("wifi-monitoring");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d(TAG, "write monitor log");
        // A new day.month.year 24-hour formatter is built on each call to prefix the log line.
        DateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        try {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            StringBuilder sb = new StringBuilder();
            sb.append(fmt.format(new Date()));
            sb.append(" - ");
            final WifiInfo info = wifiManager.getConnectionInfo();
            if (info == null) {
                if (wifiManager.reconnect()) {
                    sb.append("not connected, reconnected");
                }
                else {
                    sb.append("not connected, not reconnected");
                }
            }
            else {
                if (info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
                    // A reconnect failure is recorded in the log line instead of reaching the
                    // outer catch, so the line still gets logged.
                    try {
                        if (wifiManager.reconnect()) {
                            sb.append("no SSID, reconnected");
                        }
                        else {
                            sb.append("no SSID, not reconnected");
                        }
                    }
                    catch(Exception e) {
                        sb.append("no SSID, Exception on reconnect");
                    }
                }
                else {
                    sb.append("connected " + info.getSSID());
                }
            }
            Log.d(TAG, sb.toString());
        }
        catch(Exception e) {
            Log.e(TAG, "could not write to file", e);
        }
    }

    static final String TAG = WifiMonitoringService.class.getSimpleName();

    /**
     * The first run is 5 seconds from now and later runs come every 60 seconds; RTC_WAKEUP wakes
     * the device. The fixed request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
     * calling this again replaces the existing alarm instead of adding a second one.
     */
    public static void scheduleAlarm(final Context context) {
        final Intent intent = new Intent(context, Receiver.class);
        final PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final long firstTime = System.currentTimeMillis() + 5000;
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, 60000, pi);
        Log.i(TAG, "alarm scheduled");
    }

    /**
     * Forwards each alarm broadcast to the service; the check itself runs on the IntentService
     * worker thread.
     */
    public static class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            context.startService(new Intent(context, WifiMonitoringService.class));
        }
    }

}
