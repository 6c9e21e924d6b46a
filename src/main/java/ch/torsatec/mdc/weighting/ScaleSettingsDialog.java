/*
 * Edits two preferences: the scale's address and the resource id, which is picked as a product
 * from the products provider. onCreate loads both current values into the form. It keeps the
 * product cursor open because the spinner's adapter reads it and save later reads the chosen row
 * from it; onDestroy closes it. save rejects a blank address, then writes both values and
 * finishes.
 */
package ch.torsatec.mdc.weighting;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.products.Products;

/**
 * The scale's address and the station's product, whose serverId is the resource id.
 */
public class ScaleSettingsDialog extends Activity {
    private EditText address;
    private Spinner product;
    /**
     * Columns are _id, serverId and name, sorted by name; index 1 is the serverId that is stored
     * as the resource id.
     */
    private Cursor products;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scale_settings);
        address = findViewById(R.id.address);
        address.setText(Preferences.getScaleAddress(this));
        products = getContentResolver().query(Products.Product.CONTENT_URI,
                new String[]{"_id", "serverId", "name"}, null, null, "name");
        product = findViewById(R.id.product);
        product.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, products,
                new String[]{"name"}, new int[]{android.R.id.text1}, 0));
        // Walks every row and selects the one whose serverId equals the stored resource id; with
        // no match the spinner keeps its default position.
        while (products.moveToNext()) {
            if (products.getString(1).equals(Preferences.getResourceId(this))) {
                product.setSelection(products.getPosition());
            }
        }
    }

    public void save(View v) {
        String scaleAddress = address.getText().toString().trim();
        if (scaleAddress.isEmpty()) {
            Toast.makeText(this, R.string.field_missing, Toast.LENGTH_LONG).show();
            return;
        }
        // An empty spinner reports an invalid position, moveToPosition then fails, and the stored
        // resource id stays as it was.
        if (products.moveToPosition(product.getSelectedItemPosition())) {
            Preferences.setResourceId(this, products.getString(1));
        }
        Preferences.setScaleAddress(this, scaleAddress);
        finish();
    }

    @Override
    protected void onDestroy() {
        products.close();
        super.onDestroy();
    }
}
