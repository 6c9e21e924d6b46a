/*
 * Tests the options menu and the Wi-Fi alarm end to end. The upgrade item runs first without an
 * account and then against a stub server serving a package. The info item is checked through the
 * text of the screen it opens. The scheduled alarm is fired, and the monitoring service then runs
 * against a Wi-Fi shadow that can report a named network, an unnamed one or no connection.
 */
package ch.torsatec.mdc.weighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.nio.file.Files;

public class MenuTest extends AppTest {

    @Test
    public void upgradeDownloadsTheAppIntoTheInstaller() throws Exception {
        start();
        menu(R.id.upgrade);
        // Without an account the upgrade stops at the toast and starts nothing.
        assertEquals(app.getString(R.string.no_account), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The served content is expected back, byte for byte, in the file that the installer
        // intent points at.
        setUpAccount(serve("app.apk", "APK"), "anna", "secret");
        menu(R.id.upgrade);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("APK", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void infoShowsVersionProductAndScale() throws Exception {
        Preferences.setResourceId(app, "R1");
        Preferences.setScaleAddress(app, "127.0.0.1:1");
        start();
        menu(R.id.info);
        Intent info = shadowOf(activity).getNextStartedActivity();
        String text = ((TextView) ((ViewGroup) Robolectric.buildActivity(InfoActivity.class, info).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(text, text.contains("Version: 1.0\n") && text.contains("Produkt: R1\n") && text.contains("Waage: 127.0.0.1:1\n"));
    }

    /** Robolectric's Wi-Fi always has connection info; this one may have none. */
    @Implements(WifiManager.class)
    public static class ShadowWifi extends ShadowWifiManager {
        /**
         * Static because Robolectric creates the shadow instance itself; the test sets it before
         * each run.
         */
        static WifiInfo info;

        @Implementation
        @Override
        protected WifiInfo getConnectionInfo() {
            return info;
        }
    }

    @Test
    @Config(shadows = ShadowWifi.class)
    public void wifiAlarmRunsTheMonitoring() throws Exception {
        start();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // 60000 ms is one minute between alarm runs.
        assertEquals(60000, alarm.getIntervalMs());
        shadowOf(alarms).fireAlarm(alarm);
        settle();
        // The first recorded service start is skipped, and the second is taken as the monitoring
        // intent.
        shadowOf(app).getNextStartedService();
        Intent started = shadowOf(app).getNextStartedService();
        WifiMonitoringService monitor = Robolectric.buildService(WifiMonitoringService.class, started).create().get();
        // Three runs cover a connection with an SSID, one with no SSID and no connection info at
        // all; each must leave its own log line.
        ShadowWifi.info = ShadowWifiInfo.newInstance();
        shadowOf(ShadowWifi.info).setSSID("station");
        monitor.onHandleIntent(started);
        ShadowWifi.info = ShadowWifiInfo.newInstance();
        monitor.onHandleIntent(started);
        ShadowWifi.info = null;
        monitor.onHandleIntent(started);
        String logs = "";
        // Messages for the service's tag are joined with newlines so that one contains check
        // covers each case and the failure message shows them all.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WifiMonitoringService")) {
            logs += item.msg + "\n";
        }
        assertTrue(logs, logs.contains("connected \"station\"") && logs.contains("no SSID")
                && logs.contains("not connected"));
    }
}
