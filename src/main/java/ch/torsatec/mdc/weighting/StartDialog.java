/*
 * Lets the user pick a weigher from the configuration provider's persons. It returns the pick as
 * RESULT_OK with the row's serverId, name and pn as extras. The cursor backs the list adapter for
 * the activity's lifetime and is closed in onDestroy.
 */
package ch.torsatec.mdc.weighting;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import ch.torsatec.mdc.provider.config.Configuration;

/**
 * Lists the weighers; a pick returns RESULT_OK with the extras serverId, name and pn.
 */
public class StartDialog extends ListActivity {
    private Cursor persons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        persons = getContentResolver().query(Configuration.Person.CONTENT_URI,
                new String[]{"_id", "serverId", "name", "pn"}, null, null, "name");
        // With no persons it shows a toast and finishes without setting a result, so the caller
        // receives a cancel.
        if (persons.getCount() == 0) {
            Toast.makeText(this, R.string.no_weighers, Toast.LENGTH_LONG).show();
            finish();
        }
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, persons,
                new String[]{"pn", "name"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // List positions match cursor positions because the adapter shows rows in cursor order;
        // getString indexes follow the projection: 1 serverId, 2 name, 3 pn.
        persons.moveToPosition(position);
        setResult(RESULT_OK, new Intent().putExtra("serverId", persons.getString(1))
                .putExtra("name", persons.getString(2)).putExtra("pn", persons.getString(3)));
        finish();
    }

    @Override
    protected void onDestroy() {
        persons.close();
        super.onDestroy();
    }
}
