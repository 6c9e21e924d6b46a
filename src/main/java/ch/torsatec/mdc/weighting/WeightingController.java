/*
 * Drives the weighing screen. It starts and binds ScaleService, listens for scale and preference
 * broadcasts and for order changes, and turns each taken weight into contract records through the
 * content resolver. After StartDialog returns a weigher, createReport picks the single scheduled
 * contract type and the earliest matching order, inserts a contract and stores its URIs and order
 * data in WeightingModel. registerWeight writes running statistics for each weight, and
 * closeReport closes or deletes the contract. Report creation, weight, stop and order-check work
 * all run on the serial CHECK_ORDER_EXECUTOR. onCreate must run first, because every other method
 * uses the activity it stores.
 */
package ch.torsatec.mdc.weighting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;

import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.NotificationHelper;
import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class WeightingController {
    /**
     * Once the model holds this many weights, registerWeight closes the current report and opens a
     * new one for the same weigher, so the 25th weight triggers the rollover.
     */
    static final int NUMBER_OF_WEIGHTS_IN_SAME_REPORT = 25;
    /**
     * Request code that startWeighting passes to startActivityForResult and that onActivityResult
     * matches.
     */
    private static final int START_DIALOG = 1;
    /**
     * Gives at least one integer digit and one to three decimals with no grouping: 12.5 becomes
     * "12.5", 7 becomes "7.0" and 3.14159 becomes "3.142".
     */
    private static final NumberFormat NF = new DecimalFormat("###0.0##");
    static final Executor CHECK_ORDER_EXECUTOR = new CheckOrderExecutor();
    static final String TAG = WeightingController.class.getSimpleName();
    /**
     * Set in onCreate and null before that, which is why onDestroy checks it.
     */
    Activity activity;
    /**
     * Filled in from the binder once binding completes and cleared on disconnect. Binding is
     * asynchronous, so the field can still be null right after onCreate, and every use checks it.
     */
    ScaleService scaleService;

    final WeightingModel model;
    /**
     * Assigned in onCreateView; the receivers and tasks that call view.refresh assume it already
     * exists.
     */
    WeightingView view;

    /**
     * connect is called as soon as the binder arrives, so the scale connection starts only after
     * binding, not inside onCreate.
     */
    ServiceConnection scaleConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            scaleService = ((ScaleService.ScaleBinder) service).getService();
            scaleService.connect();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            scaleService = null;
        }
    };

    /**
     * Registered in onCreate for the scale event action, so every matching intent reaches
     * handleScaleEvent on the main thread.
     */
    final BroadcastReceiver scaleEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleScaleEvent(intent);
        }
    };

    /**
     * ResourceChanged redraws the view and rebuilds the title for the new product. ScaleChanged
     * reconnects the bound service to the chosen scale and also rebuilds the title, because the
     * device name may have changed.
     */
    private BroadcastReceiver preferencesEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ch.torsatec.mdc.Preferences.ResourceChanged".equals(intent.getAction())) {
                view.refresh(model);
                new RefreshTitleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if ("ch.torsatec.mdc.Preferences.ScaleChanged".equals(intent.getAction())) {
                if (scaleService != null) {
                    scaleService.connect();
                }
                new RefreshTitleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * new Handler() binds to the Looper of the thread that constructs the controller, so that
     * thread must have one, and onChange is delivered on it.
     */
    private ContentObserver orderObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument form so that both callback variants perform the same
            // check.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The check runs only while an order is active. It is queued on the serial executor,
            // so a burst of notifications produces checks that run one after another.
            if (model.getCurrentOrder() != null)
                new CheckCurrentOrderTask().executeOnExecutor(CHECK_ORDER_EXECUTOR);
        }
    };

    /**
     * Builds the activity title off the UI thread, and onPostExecute applies it on the UI thread.
     * The base is the bound scale's device name or the no-scale text; a product name is put in
     * front when the resource id resolves to a product row.
     */
    class RefreshTitleTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String result;
            if (scaleService != null) {
                result = scaleService.getDeviceName();
            } else {
                result = activity.getString(R.string.no_scale);
            }

            if (Preferences.getResourceId(activity) != null) {
                Uri uri = Uri.withAppendedPath(Products.Product.CONTENT_URI, Preferences.getResourceId(activity));
                Cursor c = null;
                try {
                    c = activity.getContentResolver().query(uri, new String[]{"name"}, null, null, null);
                    if (c.moveToNext()) {
                        // A product named "A" with the scale "B" gives the title "A / B"; when the
                        // query returns no row, the title is just "B".
                        result = c.getString(0) + " / " + result;
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String title) {
            activity.setTitle(title);
        }
    }

    /**
     * Does no Android work; the activity, service and receivers are only set up in onCreate.
     */
    public WeightingController(WeightingModel model) {
        this.model = model;
    }

    /**
     * Starting the service as well as binding it keeps it running apart from this binding until
     * onDestroy stops it. Everything registered here is undone in onDestroy.
     */
    public void onCreate(final Bundle bundle, Activity activity) {
        this.activity = activity;

        Intent intent = new Intent(activity, ScaleService.class);
        activity.startService(intent);
        activity.bindService(intent, scaleConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter("ch.torsatec.mdc.weighting.Scale.event");
        registerAppReceiver(scaleEventReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("ch.torsatec.mdc.Preferences.ResourceChanged");
        filter.addAction("ch.torsatec.mdc.Preferences.ScaleChanged");
        registerAppReceiver(preferencesEventReceiver, filter);

        // notifyForDescendants is true, so a change to a single order row also triggers a check.
        activity.getContentResolver().registerContentObserver(Configuration.Order.CONTENT_URI, true, orderObserver);
        new RefreshTitleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Asks for a product sync at startup, through the first account of the type if one exists.
        syncProductsNow();

    }

    /**
     * Resumes the service when the activity becomes visible. If binding has not finished yet,
     * nothing happens here.
     */
    public void onStart() {
        if (scaleService != null) {
            scaleService.setSuspended(false);
        }
    }

    /**
     * Suspends the service while the activity is not visible; this does nothing if the service is
     * not connected.
     */
    public void onStop() {
        if (scaleService != null) {
            scaleService.setSuspended(true);
        }

    }

    /**
     * stopWeighting only queues StopWeightingTask on the serial executor, so the report is closed
     * after this method returns.
     */
    public void onDestroy() {

        if (model != null) {
            if (model.getOrderState() == WeightingModel.OrderState.PROCESSING) {
                stopWeighting();
            }
        }

        // Started and bound in onCreate, so unbound and stopped whether or not it is connected now.
        if (activity != null) {
            activity.unbindService(scaleConnection);
            Intent intent = new Intent(activity, ScaleService.class);
            activity.stopService(intent);
        }

        if (activity != null && scaleEventReceiver != null) {
            activity.unregisterReceiver(scaleEventReceiver);
        }

        if (activity != null && preferencesEventReceiver != null) {
            activity.unregisterReceiver(preferencesEventReceiver);
        }

        if (activity != null && orderObserver != null) {
            activity.getContentResolver().unregisterContentObserver(orderObserver);
        }
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so it gets
     * only this app's broadcasts; earlier versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    /**
     * Only the first account of the type is used; with no account, nothing is requested.
     */
    private void syncProductsNow() {
        AccountManager am = AccountManager.get(activity);
        Account[] ac = am.getAccountsByType("ch.torsatec.account");
        if (ac.length > 0) {
            Account account = ac[0];
            am.setUserData(account, "lastSyncConfig", "0");
            ContentResolver.requestSync(account, "ch.torsatec.content.product", new Bundle());
        }
    }

    /**
     * Unlike the product sync, this leaves lastSyncConfig unchanged. StopWeightingTask calls it
     * right after closeReport.
     */
    protected void syncContractsNow() {
        AccountManager am = AccountManager.get(activity);
        Account[] ac = am.getAccountsByType("ch.torsatec.account");
        if (ac.length > 0) {
            ContentResolver.requestSync(ac[0], "ch.torsatec.content.contract", new Bundle());
        }
    }

    /**
     * Needs the activity from onCreate. init hands this controller to the view before the first
     * refresh draws the model.
     */
    public View onCreateView() {
        view = (WeightingView) activity.getLayoutInflater().inflate(R.layout.main, null, false);
        view.init(this);
        view.refresh(model);

        return view;
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled dialog, leaves the model unchanged.
     * data is read without a null check, so an OK result must carry these extras.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case START_DIALOG:
                // Clearing the start time makes registerWeight start timing at the first weight,
                // and createReport leaves it cleared.
                model.setDurationStartsAt(null);
                model.setWeigherId(data.getExtras().getString("serverId"));
                model.setWeigherName(data.getExtras().getString("name"));
                model.setWeigherPn(data.getExtras().getString("pn"));

                Log.d(TAG, "started " + model.getWeigherName());
                // Creating the report is queued on the serial executor, so it cannot overlap a
                // weight being registered or a report being closed.
                new CreateNewReportTask().executeOnExecutor(CHECK_ORDER_EXECUTOR, model.getWeigherId());
        }
    }

    /**
     * One intent may carry a state, a current weight and a taken weight. Each is handled on its
     * own, in that order, and a missing key just skips that part.
     */
    protected void handleScaleEvent(Intent intent) {

        // Defaults to -1 when the key is absent. With the range check, an out-of-range ordinal is
        // ignored instead of throwing from values()[].
        int stateIndex = intent.getExtras().getInt("state", -1);
        if (intent.getExtras().containsKey("state")
                && stateIndex >= 0 && stateIndex < ScaleService.ConnectionState.values().length) {
            ScaleService.ConnectionState s = ScaleService.ConnectionState.values()[stateIndex];

            String description = "";
            if (intent.getExtras().containsKey("ch.torsatec.mdc.weighting.Scale.description")) {
                description = intent.getExtras().getString("ch.torsatec.mdc.weighting.Scale.description");
            }

            // The four not-connected states post notification id 5 with their own text, so each
            // replaces the one before; any other state clears it.
            switch (s) {
                case COMMUNICATION_ERROR:
                    NotificationHelper.notifiy(activity, 5, "Waage nicht verbunden", "Verbindungsfehler " + description);
                    break;
                case CONFIGURATION_ERROR:
                    NotificationHelper.notifiy(activity, 5, "Waage nicht verbunden", "Falsche Konfiguration " + description);
                    break;
                case DISCONNECTED:
                    NotificationHelper.notifiy(activity, 5, "Waage nicht verbunden", "nicht verbunden " + description);
                    break;
                case CONNECTING:
                    NotificationHelper.notifiy(activity, 5, "Waage nicht verbunden", "wird verbunden " + description);
                    break;
                default:
                    NotificationHelper.clear(activity, 5);
            }

            // Stores the state, then rebuilds the title, which holds the device name, and redraws
            // the view.
            model.setScaleConnectionState(s);
            new RefreshTitleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            view.refresh(model);
        }

        if (intent.getExtras().containsKey("currentWeight")) {
            model.setCurrentWeight(intent.getExtras().getDouble("currentWeight"));
            view.refresh(model);
        }

        if (intent.getExtras().containsKey("weightTaken")) {
            // Recording runs on the serial executor instead of the main thread, which keeps it
            // ordered with report creation and closing.
            new RegisterWeightTask().executeOnExecutor(CHECK_ORDER_EXECUTOR, intent.getExtras().getDouble("weightTaken"));
        }
    }

    /**
     * Requests a product sync before opening StartDialog explicitly with ACTION_PICK on the
     * contacts URI. The chosen weigher comes back through onActivityResult.
     */
    public void startWeighting() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI, activity, StartDialog.class);
        syncProductsNow();
        activity.startActivityForResult(intent, START_DIALOG);
    }

    public void stopWeighting() {
        new StopWeightingTask().executeOnExecutor(CHECK_ORDER_EXECUTOR);
    }

    /**
     * Runs on the serial executor. A missing weigher or resource id clears the current order
     * without changing the state; every later failure also sets a state. Success requires, in
     * order: exactly one scheduled contract type, an order for this resource in that type's group,
     * a first order position, and a position under the new contract.
     */
    protected void createReport(String weigherServerId) {
        if (weigherServerId == null) {
            Log.w(TAG, "no weigherId");
            model.setCurrentOrder(null);
            return;
        }
        String reporterId = Preferences.getResourceId(activity);
        if (reporterId == null) {
            Log.w(TAG, "no deviceId");
            model.setCurrentOrder(null);
            return;
        }

        Cursor ct = null;
        Cursor order = null;
        Cursor orderPosition = null;
        Cursor c = null;

        try {
            ct = activity.getContentResolver().query(Configuration.ContractType.CONTENT_URI,
                    new String[]{"orderGroupId", "serverId"}, "reportType = ?",
                    new String[]{Integer.toString(ReportType.SCHEDULED.ordinal())}, null);

            // Both zero and several scheduled contract types count as invalid configuration.
            if (ct.getCount() != 1) {
                Log.w(TAG, "disposed ContractType count = " + ct.getCount());
                model.setOrderState(WeightingModel.OrderState.INVALID_CONFIGURATION);
                model.setCurrentOrder(null);
                return;
            }

            ct.moveToFirst();
            // Sorted by ascending orderDate, so the first row is the earliest order.
            // checkCurrentOrder runs the same query, so both agree on which order is current.
            order = activity.getContentResolver().query(Configuration.Order.CONTENT_URI,
                    new String[]{"serverId", "name", "partnerName", "orderDate", "_id"},
                    "resourceId = ? AND groupServerId = ?", new String[]{Preferences.getResourceId(activity), ct.getString(0)}, "orderDate COLLATE LOCALIZED ASC");
            if (!order.moveToNext()) {
                Log.w(TAG, "no order");
                model.setOrderState(WeightingModel.OrderState.NO_ORDER_AVAILABLE);
                model.setCurrentOrder(null);
                return;
            }

            // Column 4 is the order's _id, used to reach its positions.
            Uri orderUri = ContentUris.withAppendedId(Configuration.Order.CONTENT_URI, order.getLong(4));
            orderPosition = activity.getContentResolver().query(Configuration.OrderPosition.contentUri(orderUri),
                    new String[]{"minQuantity", "maxQuantity"},
                    null,
                    null,
                    null);
            if (!orderPosition.moveToNext()) {
                Log.w(TAG, "no order position");
                model.setOrderState(WeightingModel.OrderState.INVALID_CONFIGURATION);
                model.setCurrentOrder(null);
                return;
            }

            // The new contract records the weigher, the contract type's server id, the order's
            // server id, the partner name and the creation time in milliseconds.
            ContentValues values = new ContentValues();
            values.put("reporterId", weigherServerId);
            values.put("contractType", ct.getString(1));

            values.put("orderId", order.getString(0));
            values.put("partnerName", order.getString(2));
            values.put("contractDate1", System.currentTimeMillis());

            Uri contractUri = activity.getContentResolver().insert(Contracts.Contract.CONTENT_URI, values);

            // The position is not inserted here; it is expected to exist already under the new
            // contract URI after the insert.
            c = activity.getContentResolver().query(Contracts.Position.contentUri(contractUri), new String[]{"_id"}, null, null, null);
            if (!c.moveToNext()) {
                Log.w(TAG, "no contract position was created");
                model.setOrderState(WeightingModel.OrderState.INVALID_CONFIGURATION);
                model.setCurrentOrder(null);
                return;
            }

            // Built from the order's name and server id and the first position's minimum and
            // maximum quantity.
            WeightingModel.OrderData d = new WeightingModel.OrderData(order.getString(1), order.getString(0), orderPosition.getDouble(0), orderPosition.getDouble(1));
            model.setCurrentOrder(d);
            model.setContractUri(contractUri);
            model.setPositionUri(ContentUris.withAppendedId(Contracts.Position.contentUri(contractUri), c.getLong(0)));
            model.getWeightsTaken().clear();

            // During a rollover from registerWeight the start time is set, so the new report's
            // duration starts at the last weight. After a fresh start it stays null until the
            // first weight.
            if (model.getDurationStartsAt() != null) {
                model.setDurationStartsAt(model.getLastWeightTakenAt());
            }

            model.setOrderState(WeightingModel.OrderState.PROCESSING);
            Log.d(TAG, "contract created");

        } finally {
            // Each close is wrapped in its own catch-all, so a cursor that is still null after an
            // early return does not stop the others from closing.
            try {
                order.close();
            } catch (Exception ex) {
            }
            try {
                ct.close();
            } catch (Exception ex) {
            }
            try {
                orderPosition.close();
            } catch (Exception ex) {
            }
            try {
                c.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * nextMustBeSame=true keeps the current order for a rollover, and false clears it. With
     * weights, the position and then the contract are closed through the provider's "close" call;
     * an empty report's contract is deleted. The model always ends up IDLE.
     */
    protected void closeReport(boolean nextMustBeSame) {
        Uri positionUri = model.getPositionUri();
        Uri contractUri = model.getContractUri();

        // Without both URIs there is no open report, so nothing is closed and the model is left as
        // it is.
        if (positionUri == null) {
            Log.w(TAG, "no position");
            return;
        }
        if (contractUri == null) {
            Log.w(TAG, "no contract");
            return;
        }

        if (!model.getWeightsTaken().isEmpty()) {
            Bundle arg = new Bundle();
            arg.putParcelable("uri", positionUri);
            activity.getContentResolver().call(positionUri, "close", null, arg);

            arg = new Bundle();
            arg.putParcelable("uri", model.getContractUri());
            activity.getContentResolver().call(contractUri, "close", null, arg);
        } else {
            activity.getContentResolver().delete(contractUri, null, null);
        }

        model.setPositionUri(null);
        model.setContractUri(null);
        if (!nextMustBeSame)
            model.setCurrentOrder(null);
        model.getWeightsTaken().clear();
        model.setOrderState(WeightingModel.OrderState.IDLE);

        // Then every contract still OPEN or READY is swept: its open positions are set to CLOSED,
        // and then the contract itself.
        Cursor c = null;
        try {
            c = activity.getContentResolver().query(
                    Contracts.Contract.CONTENT_URI,
                    new String[]{"_id"},
                    "contractState IN(?,?)",
                    new String[]{Integer.toString(Contracts.Contract.ContractState.OPEN.ordinal()), Integer.toString(Contracts.Contract.ContractState.READY.ordinal())},
                    null);

            ContentValues pv = new ContentValues();
            pv.put("positionState", Contracts.Position.PositionState.CLOSED.ordinal());

            ContentValues cv = new ContentValues();
            cv.put("contractState", Contracts.Contract.ContractState.CLOSED.ordinal());

            while (c.moveToNext()) {
                Uri u = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, c.getLong(0));
                activity.getContentResolver().update(Contracts.Position.contentUri(u), pv,
                        "positionState = ?", new String[]{Integer.toString(Contracts.Position.PositionState.OPEN.ordinal())});
                activity.getContentResolver().update(u, cv, null, null);

                Log.w(TAG, "orphaned contract closed " + u);
            }
        } finally {
            try {
                c.close();
            } catch (Exception ex) {
            }
        }

    }

    /**
     * The weight is dropped when it is null, when no position is open, while the view shows a
     * message, or when it is below EMPTY_WEIGHT. Otherwise the statistics are recomputed over
     * every weight in the report and written to the position's config entries.
     */
    protected void registerWeight(Double weight) {
        if (weight == null) {
            Log.d(TAG, "no weight");
            return;
        }
        if (model.getPositionUri() == null) {
            Log.d(TAG, "no Position");
            return;
        }
        if (view.isMessageActive()) {
            Log.d(TAG, "messge active");
            return;
        }
        if (weight < WeightingView.EMPTY_WEIGHT) {
            Log.d(TAG, "scale is empty");
            return;
        }

        model.addWeightTaken(weight);

        if (model.getDurationStartsAt() == null) {
            model.setDurationStartsAt(System.currentTimeMillis());
        }

        // Weights 10.0, 12.0 and 11.0 give min 10.0, max 12.0, an average of 11.0 and the details
        // text "10.0\n12.0\n11.0\n".
        double min = Double.MAX_VALUE;
        StringBuilder b = new StringBuilder();
        double max = 0;
        double avg = 0;
        for (Double d : model.getWeightsTaken()) {
            if (min > d) {
                min = d;
            }
            if (max < d) {
                max = d;
            }
            avg += d;
            b.append(NF.format(d) + "\n");
        }

        // Whole seconds from the start time, which was set above, to the last weight: 95,400 ms
        // gives 95. It stays 0 while the model has no last weight time.
        long duration = 0;
        if (model.getLastWeightTakenAt() != null) {
            duration = (model.getLastWeightTakenAt() - model.getDurationStartsAt()) / 1000;
        }

        ContentResolver cr = activity.getContentResolver();

        // Each statistic goes to a config entry named by the last path segment under the position:
        // numbers in decimalValue or integerValue, the details text in stringValue.
        Uri config = Uri.withAppendedPath(Contracts.ConfigPosition.contentUri(model.getPositionUri()), "minimum");
        ContentValues cv = new ContentValues();
        cv.put("decimalValue", min);
        cr.update(config, cv, null, null);

        config = Uri.withAppendedPath(Contracts.ConfigPosition.contentUri(model.getPositionUri()), "maximum");
        cv = new ContentValues();
        cv.put("decimalValue", max);
        cr.update(config, cv, null, null);

        config = Uri.withAppendedPath(Contracts.ConfigPosition.contentUri(model.getPositionUri()), "count");
        cv = new ContentValues();
        cv.put("integerValue", model.getWeightsTaken().size());
        cr.update(config, cv, null, null);


        config = Uri.withAppendedPath(Contracts.ConfigPosition.contentUri(model.getPositionUri()), "details");
        cv = new ContentValues();
        cv.put("stringValue", b.toString());
        cr.update(config, cv, null, null);

        config = Uri.withAppendedPath(Contracts.ConfigPosition.contentUri(model.getPositionUri()), "duration");
        cv = new ContentValues();
        cv.put("integerValue", duration);
        cr.update(config, cv, null, null);

        cv = new ContentValues();
        // The list holds at least the weight added above, so the divisor is at least 1.
        avg /= model.getWeightsTaken().size();
        cv.put("quantity", avg);
        cr.update(model.getPositionUri(), cv, null, null);

        // The rollover runs inline on the same executor thread: closeReport keeps the order, then
        // createReport opens a new contract for the same weigher.
        if (model.getWeightsTaken().size() >= NUMBER_OF_WEIGHTS_IN_SAME_REPORT) {
            closeReport(true);
            createReport(model.getWeigherId());
        }
    }

    /**
     * Queued by CheckCurrentOrderTask when orders change, and runs on the serial executor. It
     * repeats createReport's lookup and closes the report without keeping the order in three
     * cases: the configuration is invalid, no order remains, or the earliest order's server id
     * differs from the current one. Exceptions are logged and submitted instead of being thrown.
     */
    public void checkCurrentOrder() {
        Log.d(TAG, "check order state");
        Cursor ct = null;
        Cursor order = null;
        try {
            if (model.getCurrentOrder() == null)
                return;

            ct = activity.getContentResolver().query(Configuration.ContractType.CONTENT_URI,
                    new String[]{"orderGroupId", "serverId"}, "reportType = ?",
                    new String[]{Integer.toString(ReportType.SCHEDULED.ordinal())}, null);

            if (ct.getCount() != 1) {
                Log.w(TAG, "disposed ContractType count = " + ct.getCount());
                closeReport(false);
                // closeReport has just set IDLE, so the state must be set after it to keep this
                // value.
                model.setOrderState(WeightingModel.OrderState.INVALID_CONFIGURATION);
                return;
            }

            ct.moveToFirst();
            order = activity.getContentResolver().query(Configuration.Order.CONTENT_URI,
                    new String[]{"serverId", "_id"},
                    "resourceId = ? AND groupServerId = ?",
                    new String[]{Preferences.getResourceId(activity), ct.getString(0)}, "orderDate COLLATE LOCALIZED ASC");
            if (!order.moveToNext()) {
                Log.w(TAG, "no active order");
                closeReport(false);
                model.setOrderState(WeightingModel.OrderState.CURRENT_ORDER_CLOSED);
                return;
            }

            // Orders are compared only by server id; a different earlier order becoming first also
            // counts as a change.
            if (!model.getCurrentOrder().getServerId().equals(order.getString(0))) {
                Log.w(TAG, "order changed");
                closeReport(false);
                model.setOrderState(WeightingModel.OrderState.CURRENT_ORDER_CLOSED);
                return;
            }

        } catch (Exception ex) {
            Log.w(TAG, ex);
            SupportHelper.submitException(TAG, ex);

        } finally {
            try {
                order.close();
            } catch (Exception ex) {
            }
            try {
                ct.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs createReport on the executor it is given, then redraws the view on the UI thread.
     */
    class CreateNewReportTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // A missing argument becomes null, which createReport treats as having no weigher.
            String weigherServerId = params.length > 0 ? params[0] : null;
            createReport(weigherServerId);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            view.refresh(model);
        }

    }

    /**
     * Closes the report without keeping the order, asks for a contract sync, then redraws the
     * view.
     */
    class StopWeightingTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            closeReport(false);
            syncContractsNow();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            view.refresh(model);
        }
    }

    /**
     * A missing argument becomes null, which registerWeight ignores.
     */
    class RegisterWeightTask extends AsyncTask<Double, Void, Void> {

        @Override
        protected Void doInBackground(Double... params) {
            Double d = params.length > 0 ? params[0] : null;
            registerWeight(d);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            view.refresh(model);
        }
    }

    /**
     * Has no onPostExecute, so state changes made by checkCurrentOrder are not redrawn by this
     * task.
     */
    class CheckCurrentOrderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            checkCurrentOrder();
            return null;
        }
    }

    /**
     * Serial executor: tasks run one at a time, in submission order, on
     * AsyncTask.THREAD_POOL_EXECUTOR. Bursts of order change notifications therefore never run
     * checkCurrentOrder concurrently, nor beside the report and weight tasks, which share the
     * model's report and weights and NF, so they run here too.
     */
    static class CheckOrderExecutor implements Executor {
        /**
         * Holds the wrapped tasks still waiting; active is the task running now, or null when
         * idle.
         */
        final Queue<Runnable> tasks = new ArrayDeque<>();
        Runnable active;

        public synchronized void execute(final Runnable r) {
            // The wrapper calls scheduleNext in finally, so a task that throws still lets the next
            // one start.
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // A new task starts here only when nothing is running; otherwise the running task's
            // finally starts it.
            if (active == null) {
                scheduleNext();
            }
        }

        /**
         * Synchronized like execute, so active and the queue change together and two tasks never
         * run at once.
         */
        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    }
}
