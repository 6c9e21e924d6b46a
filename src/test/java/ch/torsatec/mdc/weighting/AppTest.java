/*
 * Base for Robolectric tests that drive the whole weighing app. Before each test it swaps the
 * content service for a proxy that records sync status listeners, and it binds one real
 * ScaleService. After each test it tears down the service, the scale socket and the stub HTTP
 * server. Subclasses fill the provider and preferences, may serve files and set up an account, may
 * open the scale, start the activity, and then act through clicks, menus, scale lines or
 * broadcasts. Helpers that trigger background work end with settle, so assertions see the finished
 * state.
 */
package ch.torsatec.mdc.weighting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.IContentService;
import android.content.ISyncStatusObserver;
import android.content.SyncResult;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.setup.AccountSetupActivity;
import ch.torsatec.mdc.provider.sync.SyncAdapter;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.TorsatecServer;

/**
 * Starts WeightingActivity as Android would, with the real ScaleService bound (the host's part),
 * the sync manager's part (status listeners, requested syncs run through the SyncAdapter), a
 * scale on a local socket and the provider filled through its URIs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    ScaleService scaleService;
    ActivityController<WeightingActivity> lifecycle;
    WeightingActivity activity;
    WeightingModel model;
    ServerSocket scale;
    HttpServer server;
    File serverDir;
    /**
     * Listeners the app registers for sync status; runRequestedSyncs notifies them after each
     * sync.
     */
    final List<ISyncStatusObserver> syncObservers = new ArrayList<>();

    @Before
    public void bindScaleService() {
        app = RuntimeEnvironment.getApplication();
        // The proxy only tracks adding and removing status listeners and returns null for every
        // other call, so sync calls reach no real service.
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", Proxy.newProxyInstance(
                IContentService.class.getClassLoader(), new Class<?>[]{IContentService.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("addStatusChangeListener")) {
                            syncObservers.add((ISyncStatusObserver) args[1]);
                        } else if (method.getName().equals("removeStatusChangeListener")) {
                            syncObservers.remove(args[0]);
                        }
                        return null;
                    }
                }));
        scaleService = Robolectric.setupService(ScaleService.class);
        // bindService for ScaleService hands out this one instance's binder, so the activity and
        // the test share the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScaleService.class),
                scaleService.onBind(null));
    }

    @After
    public void closeScale() throws IOException {
        scaleService.onDestroy();
        if (scale != null) {
            scale.close();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** The server stand-in on the given files (name, content, ...); returns its address. */
    String serve(String... files) throws IOException {
        File dir = Files.createTempDirectory("server").toFile();
        // Arguments are name and content pairs, each written as UTF-8 into a fresh temporary
        // directory.
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes("UTF-8"));
        }
        server = TorsatecServer.start(0, dir, "anna", "secret");
        serverDir = dir;
        // The address uses the port the server actually bound, read back from getAddress.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void setUpAccount(String address, String user, String password) {
        // Fills the setup form's three fields and saves it with a null view, as a user tap would.
        AccountSetupActivity setup = Robolectric.setupActivity(AccountSetupActivity.class);
        ((EditText) setup.findViewById(R.id.server)).setText(address);
        ((EditText) setup.findViewById(R.id.user)).setText(user);
        ((EditText) setup.findViewById(R.id.password)).setText(password);
        setup.save(null);
    }

    void menu(int item) throws InterruptedException {
        activity.findViewById(R.id.btn_options).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        settle();
    }

    void start() throws Exception {
        // setup drives the activity to a resumed, visible state; the model is taken from the
        // activity's own controller, so tests inspect the state the screen uses.
        lifecycle = Robolectric.buildActivity(WeightingActivity.class).setup();
        activity = lifecycle.get();
        model = activity.controller.model;
        settle();
    }

    /** Waits for the background tasks and runs what they hand to the main looper. */
    void settle() throws InterruptedException {
        // AsyncTask work runs on this real pool while its results queue on the main looper.
        // Looping until no task is active and the looper is idle also catches results that start
        // new tasks. The short sleep gives workers time to pick up work.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (pool.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Runs each requested sync through the app's SyncAdapter, then tells the status listeners. */
    void runRequestedSyncs() throws Exception {
        Account account = TorsatecAccount.get(app);
        // A sync counts as requested when the shadow resolver recorded a request for this account
        // and authority; only these two authorities are checked.
        for (String authority : new String[]{Products.AUTHORITY, Contracts.AUTHORITY}) {
            ShadowContentResolver.Status status = account == null ? null : ShadowContentResolver.getStatus(account, authority);
            if (status != null && status.syncRequests > 0) {
                // The count is cleared before running, so a sync requested during this run is left
                // for the next call.
                status.syncRequests = 0;
                new SyncAdapter(app).onPerformSync(account, status.syncExtras, authority, null, new SyncResult());
                for (ISyncStatusObserver observer : new ArrayList<>(syncObservers)) {
                    // Listeners hear of the sync only after it has written its data; iterating a
                    // copy lets them unregister during the callback.
                    observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
                }
            }
        }
        settle();
    }

    void untilState(ScaleService.ConnectionState state) throws Exception {
        // Fails with timed out if the state is not reached within 500 settle rounds.
        for (int i = 0; model.getScaleConnectionState() != state; i++) {
            assertTrue("timed out", i < 500);
            settle();
        }
    }

    /** A scale on a local socket, and the scale settings pointing at it. */
    void openScale() throws Exception {
        // Port 0 takes a free loopback port; the ten-second accept timeout keeps a test from
        // hanging when nothing connects.
        scale = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        scale.setSoTimeout(10000);
        Preferences.setScaleAddress(app, "127.0.0.1:" + scale.getLocalPort());
        settle();
    }

    void scaleEvent(String key, double value) throws InterruptedException {
        Intent event = new Intent(ScaleService.EVENT).setPackage(app.getPackageName());
        // setPackage keeps the broadcast inside the app; the state key is sent as an int extra and
        // any other key as a double.
        app.sendBroadcast(key.equals("state") ? event.putExtra(key, (int) value) : event.putExtra(key, value));
        settle();
    }

    Uri insert(Uri uri, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Pairs are column then value, and every value is put as a string.
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return app.getContentResolver().insert(uri, values);
    }

    /** An order of resource R1 in group G1 with one position. */
    void order(String serverId, String date, String min, String max) {
        // Every order uses resource R1 and group G1, matching the resource id and contract type
        // the tests configure; names derive from the id, so O1 gives Order O1 and Partner O1.
        Uri order = insert(Configuration.Order.CONTENT_URI, "serverId", serverId, "name", "Order " + serverId,
                "partnerName", "Partner " + serverId, "orderDate", date, "resourceId", "R1", "groupServerId", "G1");
        insert(Configuration.OrderPosition.contentUri(order), "minQuantity", min, "maxQuantity", max);
    }

    /** Start, then the first weigher of StartDialog, whose result goes back as Android hands it. */
    void startWeighing() throws Exception {
        activity.findViewById(R.id.btn_start).performClick();
        // The dialog is built from the very intent the start button requested, its first row is
        // clicked, and its result is handed back against that request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        StartDialog dialog = Robolectric.buildActivity(StartDialog.class, pick).setup().get();
        dialog.getListView().performItemClick(null, 0, 0);
        shadowOf(activity).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        settle();
    }

    String value(Uri uri, String column, String selection, String... args) {
        Cursor c = app.getContentResolver().query(uri, new String[]{column}, selection, args, "_id");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // Float columns go through Double.toString, so 495 reads as "495.0"; other types come
            // back through getString.
            return c.getType(0) == Cursor.FIELD_TYPE_FLOAT ? Double.toString(c.getDouble(0)) : c.getString(0);
        } finally {
            c.close();
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
