/*
 * Tests the start screen and the weight lamps of the weighting activity. scaleEvent feeds in scale
 * states and weights, and notification reads what the app posts about the scale connection.
 */
package ch.torsatec.mdc.weighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import ch.torsatec.mdc.common.settings.Preferences;

import org.junit.Test;

import java.time.Duration;

public class WeightingActivityTest extends AppTest {

    /**
     * Reads the notification with id 5 from the NotificationManager shadow and returns its content
     * text, or null when none is posted. ScaleTest uses this as well.
     */
    static String notification(Context app) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(5) == null ? null
                : shadowOf(shadowOf(nm).getNotification(5)).getContentText().toString();
    }

    @Test
    public void startEnablesStartOnlyWithConnectedScaleAndResource() throws Exception {
        start();
        // With no scale address set, the title shows no_scale, only the start group is visible,
        // and the service ends in CONFIGURATION_ERROR.
        assertEquals(app.getString(R.string.no_scale), activity.getTitle());
        assertTrue(shown(R.id.start_group));
        assertFalse(shown(R.id.weighting_group));
        untilState(ScaleService.ConnectionState.CONFIGURATION_ERROR);
        assertTrue(notification(app).startsWith("Falsche Konfiguration"));

        // States are sent as the ordinal of the enum value.
        scaleEvent("state", ScaleService.ConnectionState.COMMUNICATION_ERROR.ordinal());
        assertTrue(notification(app).startsWith("Verbindungsfehler"));
        scaleEvent("state", ScaleService.ConnectionState.CONNECTED.ordinal());
        assertNull(notification(app));
        // CONNECTED alone does not enable Start. Setting a resource id and settling does.
        assertFalse(activity.findViewById(R.id.btn_start).isEnabled());
        Preferences.setResourceId(app, "R1");
        settle();
        assertTrue(activity.findViewById(R.id.btn_start).isEnabled());
    }

    void lamps(float low, float ok, float high) {
        // Idling one second of main looper time lets lamp changes that take time finish before the
        // alphas are compared with a tolerance of 0.001.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(low, activity.findViewById(R.id.indicator_low).getAlpha(), 0.001);
        assertEquals(ok, activity.findViewById(R.id.indicator_ok).getAlpha(), 0.001);
        assertEquals(high, activity.findViewById(R.id.indicator_high).getAlpha(), 0.001);
    }

    @Test
    public void currentWeightSetsTheLamps() throws Exception {
        start();
        model.setCurrentOrder(new WeightingModel.OrderData("Order 1", "O1", 500, 520));
        scaleEvent("currentWeight", 480.0);
        assertTrue(shown(R.id.weighting_group));
        assertEquals("480g", text(R.id.weight));
        assertEquals("500g", text(R.id.min));
        // 480 is below the minimum of 500, so the low lamp is fully on. The others are dimmed, the
        // ok lamp to 0.12 and the high lamp to 0.08.
        lamps(1f, 0.12f, 0.08f);
        scaleEvent("currentWeight", 510.0);
        // 510 lies within 500 to 520, so the ok lamp is fully on and the low lamp drops to 0.08.
        lamps(0.08f, 1f, 0.08f);
        scaleEvent("currentWeight", 521.0);
        // 521 is above the maximum of 520, so only the high lamp is fully on.
        lamps(0.08f, 0.12f, 1f);
    }
}
