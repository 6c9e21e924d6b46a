/*
 * Gives the sync manager the binder of a new SyncAdapter on each bind. The nested subclass lets a
 * second service entry carry the same adapter.
 */
package ch.torsatec.mdc.provider.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Serves the SyncAdapter for ch.torsatec.content.product (xml/sync_product).
 */
public class SyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new SyncAdapter(this).getSyncAdapterBinder();
    }

    /** The same adapter for ch.torsatec.content.contract (xml/sync_contract). */
    public static class ContractSyncService extends SyncService {
    }
}
