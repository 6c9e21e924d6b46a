/*
 * Tests how the controller writes reports into the contracts provider. A full round with a socket
 * scale ends in a closed report with minimum, maximum, count and details. Other tests cover
 * rollover to a new report after a fixed number of weights, the configuration checks before a
 * report opens, and closing when the current order disappears. configure fills one product, one
 * contract type, one weigher and two orders.
 */
package ch.torsatec.mdc.weighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;

import org.junit.Test;

import java.io.PrintStream;

public class ReportTest extends AppTest {

    void configure() {
        Preferences.setResourceId(app, "R1");
        insert(Products.Product.CONTENT_URI, "serverId", "R1", "name", "Brot");
        insert(Configuration.ContractType.CONTENT_URI, "serverId", "CT1", "orderGroupId", "G1", "reportType", "0");
        insert(Configuration.Person.CONTENT_URI, "serverId", "P1", "name", "Anna", "pn", "7");
        // O1 has the earlier order date yet is inserted second, and the round expects Order O1.
        order("O2", "2026-12-20", "500", "520");
        order("O1", "2026-12-15", "500", "520");
    }

    void weigh(PrintStream scaleOut, String grams) throws Exception {
        // Each reading is sent as two lines with the same grams, then a pause so the socket reader
        // has them before settle.
        scaleOut.println("S D " + grams + " g");
        scaleOut.println("S S " + grams + " g");
        Thread.sleep(300);
        settle();
    }

    String config(Uri position, String column, String name) {
        // Reads one named row of the position's config table, such as minimum in column
        // decimalValue.
        return value(Contracts.ConfigPosition.contentUri(position), column, "name = ?", name);
    }

    @Test
    public void fullRoundClosesTheReportWithItsValues() throws Exception {
        configure();
        openScale();
        start();
        PrintStream scaleOut = new PrintStream(scale.accept().getOutputStream(), true);
        untilState(ScaleService.ConnectionState.CONNECTED);
        assertEquals("Brot / 127.0.0.1:" + scale.getLocalPort(), activity.getTitle());
        startWeighing();
        assertTrue(shown(R.id.weighting_group));
        assertEquals("Order O1", text(R.id.charge));
        assertEquals("7, Anna", text(R.id.user));
        assertEquals("520g", text(R.id.max));

        weigh(scaleOut, "480");
        // -20g is 480 minus the order's minimum of 500.
        assertEquals("-20g", text(R.id.difference));
        // The readings 0 and 5 are not counted: the details list only 480 and 510, and the count
        // is 2.
        weigh(scaleOut, "0");
        weigh(scaleOut, "510");
        assertTrue(shown(R.id.ok_group));
        weigh(scaleOut, "0");
        weigh(scaleOut, "5");
        Uri contract = model.getContractUri();
        Uri position = model.getPositionUri();
        // A contract with an unknown order id checks that stopping also closes such a contract and
        // its position.
        Uri orphan = insert(Contracts.Contract.CONTENT_URI, "orderId", "X");
        activity.findViewById(R.id.btn_stop).performClick();
        settle();

        assertTrue(shown(R.id.start_group));
        assertEquals("2", value(contract, "contractState", null));
        assertEquals("Partner O1", value(contract, "partnerName", null));
        assertEquals("1", value(position, "positionState", null));
        // 495.0 is the mean of 480 and 510.
        assertEquals("495.0", value(position, "quantity", null));
        assertEquals("480.0", config(position, "decimalValue", "minimum"));
        assertEquals("510.0", config(position, "decimalValue", "maximum"));
        assertEquals("2", config(position, "integerValue", "count"));
        assertEquals("480.0\n510.0\n", config(position, "stringValue", "details"));
        assertEquals("2", value(orphan, "contractState", null));
        assertEquals("1", value(Contracts.Position.contentUri(orphan), "positionState", null));
    }

    @Test
    public void rolloverAfter25WeightsAndDestroyDeletesAnEmptyReport() throws Exception {
        configure();
        start();
        model.setWeigherId("P1");
        // createReport is called directly, skipping the start dialog, after the weigher id is set
        // by hand.
        activity.controller.createReport("P1");
        Uri first = model.getContractUri();
        Uri firstPosition = model.getPositionUri();
        // The count assertion shows the limit is 25; the 25th weight closes the first report and
        // opens a new one, still in PROCESSING.
        for (int i = 0; i < WeightingController.NUMBER_OF_WEIGHTS_IN_SAME_REPORT; i++) {
            activity.controller.registerWeight(500.0);
        }
        assertEquals("2", value(first, "contractState", null));
        assertEquals("25", config(firstPosition, "integerValue", "count"));
        assertNotEquals(first, model.getContractUri());
        assertEquals(WeightingModel.OrderState.PROCESSING, model.getOrderState());

        Uri second = model.getContractUri();
        // Destroying with no weight in the second report removes its contract row, so the lookup
        // returns null.
        lifecycle.destroy();
        settle();
        assertNull(value(second, "contractState", null));
    }

    @Test
    public void reportNeedsOneScheduledTypeAnOrderAndAPosition() throws Exception {
        Preferences.setResourceId(app, "R1");
        start();
        // Each insert clears one check: with no contract type the state is INVALID_CONFIGURATION,
        // with a type but no order it is NO_ORDER_AVAILABLE, and with an order that has no
        // position it is INVALID_CONFIGURATION again, with no current order.
        activity.controller.createReport("P1");
        assertEquals(WeightingModel.OrderState.INVALID_CONFIGURATION, model.getOrderState());
        insert(Configuration.ContractType.CONTENT_URI, "serverId", "CT1", "orderGroupId", "G1", "reportType", "0");
        activity.controller.createReport("P1");
        assertEquals(WeightingModel.OrderState.NO_ORDER_AVAILABLE, model.getOrderState());
        insert(Configuration.Order.CONTENT_URI, "serverId", "O1", "resourceId", "R1", "groupServerId", "G1");
        activity.controller.createReport("P1");
        assertEquals(WeightingModel.OrderState.INVALID_CONFIGURATION, model.getOrderState());
        assertNull(model.getCurrentOrder());
    }

    @Test
    public void changedOrderClosesTheReport() throws Exception {
        configure();
        start();
        activity.controller.createReport("P1");
        activity.controller.registerWeight(505.0);
        Uri contract = model.getContractUri();
        // Deleting the current order after one weight moves the model to CURRENT_ORDER_CLOSED and
        // closes its report.
        app.getContentResolver().delete(Configuration.Order.CONTENT_URI, "serverId = ?", new String[]{"O1"});
        settle();
        assertEquals(WeightingModel.OrderState.CURRENT_ORDER_CLOSED, model.getOrderState());
        assertEquals("2", value(contract, "contractState", null));
    }
}
