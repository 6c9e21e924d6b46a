/*
 * Tests the scale link end to end under Robolectric, with the test acting as the scale over a
 * socket. The app is first pointed at a port where nothing listens and then at the test's
 * listening socket. Each phase waits for a ScaleService state and checks the connection
 * notification. Stopping, restarting and destroying the activity must close the link, reopen it,
 * and finally unbind and stop the service.
 */
package ch.torsatec.mdc.weighting;

import static ch.torsatec.mdc.weighting.WeightingActivityTest.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.products.Products;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class ScaleTest extends AppTest {

    @Test
    public void scaleConnectsStreamsAndSuspends() throws Exception {
        start();
        // Binding to port 0 takes a free port, and closing it at once leaves a loopback port that
        // refuses connections, so the first connect fails quickly instead of waiting for a
        // timeout.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Preferences.setScaleAddress(app, "127.0.0.1:" + closed.getLocalPort());
        untilState(ScaleService.ConnectionState.COMMUNICATION_ERROR);
        assertTrue(notification(app).startsWith("Verbindungsfehler"));

        openScale();
        // Blocks until the service connects to the socket that openScale opened.
        Socket connection = scale.accept();
        untilState(ScaleService.ConnectionState.CONNECTED);
        assertNull(notification(app));
        model.setCurrentOrder(new WeightingModel.OrderData("Order 1", "O1", 500, 520));
        // Autoflush sends the line at once. 480.4 is expected as "480g", so the display drops
        // fractional grams.
        new PrintStream(connection.getOutputStream(), true).println("S D 480.4 g");
        // The line is read off the main thread, so real time must pass before settle lets the
        // activity show the weight.
        Thread.sleep(300);
        settle();
        assertEquals("480g", text(R.id.weight));

        lifecycle.pause().stop();
        // If stopping left the link open, the read would fail after ten seconds instead of
        // hanging. A result of -1 means the app closed its end.
        connection.setSoTimeout(10000);
        assertEquals(-1, connection.getInputStream().read());
        lifecycle.start();
        // Accepting the reconnect and closing it at once drops the link from the scale side, which
        // must give DISCONNECTED rather than an error state.
        scale.accept().close();
        untilState(ScaleService.ConnectionState.DISCONNECTED);
        assertTrue(notification(app).startsWith("nicht verbunden"));
        // Reports the binding as lost, as the system would. Destroy must still unbind this
        // connection and stop the service.
        activity.controller.scaleConnection.onServiceDisconnected(null);
        lifecycle.destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity.controller.scaleConnection));
        assertEquals(ScaleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void settingsDialogSavesAddressAndProduct() throws Exception {
        insert(Products.Product.CONTENT_URI, "serverId", "R1", "name", "Brot");
        insert(Products.Product.CONTENT_URI, "serverId", "R2", "name", "Zopf");
        ScaleSettingsDialog dialog = Robolectric.setupActivity(ScaleSettingsDialog.class);
        // With an empty address field, save stores nothing and sends no broadcast.
        dialog.save(null);
        assertNull(Preferences.getScaleAddress(app));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        ((EditText) dialog.findViewById(R.id.address)).setText("127.0.0.1:4001");
        ((Spinner) dialog.findViewById(R.id.product)).setSelection(1);
        // Spinner index 1 is the second product, R2. The resource broadcast must come before the
        // scale broadcast.
        dialog.save(null);
        assertEquals("127.0.0.1:4001", Preferences.getScaleAddress(app));
        assertEquals("R2", Preferences.getResourceId(app));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("ch.torsatec.mdc.Preferences.ResourceChanged", sent.get(0).getAction());
        assertEquals("ch.torsatec.mdc.Preferences.ScaleChanged", sent.get(1).getAction());
        assertTrue(dialog.isFinishing());
    }
}
