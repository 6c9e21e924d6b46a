/*
 * A custom LinearLayout that draws a weighing screen from a WeightingModel. It switches between a
 * start panel, a live weighing panel and an ok or warning panel for a taken weight. init must run
 * after the child views exist: it looks them up and wires the buttons to a WeightingController,
 * and refresh then redraws everything from the model. A shown result stays until the scale reads
 * empty or a 30-second handler message calls clearWeightTaken; messageActive and lastWeightTakenAt
 * track this. While no order is active, a sync warning shows when the last sync is two days old or
 * more, and syncObserver hides it after a newer sync.
 */
package ch.torsatec.mdc.weighting;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.activity.ManualSync;
import ch.torsatec.mdc.provider.setup.AccountSetupActivity;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class WeightingView extends LinearLayout {

    static final String TAG = WeightingView.class.getSimpleName();
    /**
     * Readings at or below 10 (grams, judging by the "g" suffix) count as an empty scale: the
     * indicator goes EMPTY and a shown result is cleared.
     */
    static final double EMPTY_WEIGHT = 10;
    static final int MSG_CLEAR_WEIGHT_TAKEN = 1;
    /**
     * 30000 ms, so a result panel clears itself after 30 seconds.
     */
    static final long WEIGHT_MESSAGE_TIMEOUT = 30000;
    /**
     * Whole numbers without grouping, e.g. 123.6 shows as "124".
     */
    static final NumberFormat WEIGHT_DISPLAY_FORMAT = new DecimalFormat("#####0");
    /**
     * The sign is always printed, e.g. -12.4 gives "-12" and 7 gives "+7".
     */
    static final NumberFormat WEIGHT_DIFFERENCE_FORMAT = new DecimalFormat("+#####0;-#####0");

    public WeightingView(Context context) {
        super(context);
    }

    public WeightingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeightingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Panels that refresh toggles: start while there is no order, weighing during live readings,
     * and ok or warning for a taken weight.
     */
    private ViewGroup startGroup;
    private ViewGroup weightingGroup;
    private ViewGroup okGroup;
    private ViewGroup warningGroup;
    private TextView charge;
    private TextView user;
    private TextView minWeight;
    private TextView maxWeight;
    private ImageView indicatorOk;
    private ImageView indicatorHigh;
    private ImageView indicatorLow;
    private TextView currentWeight;
    private TextView weightTakenOk;
    private TextView weightTakenWarn;
    private TextView difference;
    private ImageView needle;
    private ImageButton startBtn;
    ImageView syncWarningIcon;
    TextView syncWarningText;

    private enum IndicatorState {
        OK, LOW, HIGH, EMPTY
    }

    /**
     * Must run before the first refresh, since every view field is null until it is looked up
     * here; it starts on the start panel with all lamps dimmed.
     */
    protected void init(WeightingController controller) {
        startGroup = findViewById(R.id.start_group);
        weightingGroup = findViewById(R.id.weighting_group);
        okGroup = findViewById(R.id.ok_group);
        warningGroup = findViewById(R.id.warning_group);
        syncWarningIcon = findViewById(R.id.sync_warning_icon);
        syncWarningText = findViewById(R.id.sync_warning_text);

        startGroup.setVisibility(VISIBLE);
        weightingGroup.setVisibility(GONE);
        okGroup.setVisibility(GONE);
        warningGroup.setVisibility(GONE);

        charge = findViewById(R.id.charge);
        user = findViewById(R.id.user);
        minWeight = findViewById(R.id.min);
        maxWeight = findViewById(R.id.max);
        currentWeight = findViewById(R.id.weight);
        indicatorOk = findViewById(R.id.indicator_ok);
        indicatorHigh = findViewById(R.id.indicator_high);
        indicatorLow = findViewById(R.id.indicator_low);
        // Duration 0 applies the dim alpha at once; the values match those refresh uses for
        // inactive lamps.
        indicatorOk.animate().alpha(0.12f)
                .setDuration(0);
        indicatorHigh.animate().alpha(0.08f).setDuration(0);
        indicatorLow.animate().alpha(0.08f).setDuration(0);
        weightTakenOk = findViewById(R.id.weight_taken_ok);
        weightTakenWarn = findViewById(R.id.weight_taken_warning);
        difference = findViewById(R.id.difference);
        needle = findViewById(R.id.needle);

        Button optionsButton = findViewById(R.id.btn_options);
        optionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu(v);
            }
        });
        startBtn = findViewById(R.id.btn_start);
        startBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.startWeighting();
            }
        });
        ImageButton stopBtn = findViewById(R.id.btn_stop);
        stopBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.stopWeighting();
            }
        });
    }

    /**
     * Starts as EMPTY to match the dimmed lamps from init, so the first refresh only animates when
     * the state really differs.
     */
    private IndicatorState indicatorState = IndicatorState.EMPTY;
    /**
     * True while the ok or warning panel is shown; lastWeightTakenAt holds the model timestamp of
     * that result, so the same result is not shown twice.
     */
    private boolean messageActive = false;
    private long lastWeightTakenAt;


    /**
     * Has two paths. With no order it shows the start panel and the sync warning and then returns.
     * With an order it fills the order text, classifies the live weight for the lamps, shows a new
     * result or clears an old one, and rotates the needle.
     */
    public void refresh(WeightingModel model) {
        WeightingModel.OrderData currentOrder = model.getCurrentOrder();
        if (currentOrder == null) {
            // A result still shown is cleared with its timer, else it shows the weighing panel later.
            if (messageActive) {
                clearWeightTaken();
            }
            startGroup.setVisibility(VISIBLE);
            weightingGroup.setVisibility(GONE);
            okGroup.setVisibility(GONE);
            warningGroup.setVisibility(GONE);
            setKeepScreenOn(false);
            // Start is enabled only when the scale is connected and a resource id is stored in the
            // preferences.
            startBtn.setEnabled(model.getScaleConnectionState() == ScaleService.ConnectionState.CONNECTED
                    && Preferences.getResourceId(getContext()) != null);
            long lastSync = TorsatecAccount.lastSyncSince(getContext());
            // DAYS2 is two days in milliseconds; below it the warning is hidden.
            if (lastSync < DAYS2) {
                syncWarningIcon.setVisibility(GONE);
                syncWarningText.setVisibility(GONE);
            } else {
                syncWarningIcon.setVisibility(VISIBLE);
                syncWarningText.setVisibility(VISIBLE);
                // One listener at a time: the observer removes only the handle it holds.
                if (syncObserverHandle == null) {
                    syncObserverHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_PENDING,
                            syncObserver);
                }
            }
            return;
        }

        charge.setText(model.getCurrentOrder().getName());
        user.setText(model.getWeigherPn() + ", " + model.getWeigherName());
        minWeight.setText(WEIGHT_DISPLAY_FORMAT.format(model.getCurrentOrder().getMinQuantity()) + "g");
        maxWeight.setText(WEIGHT_DISPLAY_FORMAT.format(model.getCurrentOrder().getMaxQuantity()) + "g");
        // The screen stays on while an order is active; the idle path turns this off again.
        setKeepScreenOn(true);

        // current weight and indicator
        IndicatorState indicator;
        // With min 480 and max 520: a reading of 5 gives EMPTY, 470 gives LOW, 530 gives HIGH, and
        // 500 gives OK. The range limits themselves count as OK.
        if (model.getCurrentWeight() != null) {
            currentWeight.setText(WEIGHT_DISPLAY_FORMAT.format(model.getCurrentWeight()) + "g");
            if (model.getCurrentWeight() <= EMPTY_WEIGHT) {
                indicator = IndicatorState.EMPTY;
            } else if (model.getCurrentWeight() < model.getCurrentOrder().getMinQuantity()) {
                indicator = IndicatorState.LOW;
            } else if (model.getCurrentWeight() > model.getCurrentOrder().getMaxQuantity()) {
                indicator = IndicatorState.HIGH;
            } else {
                indicator = IndicatorState.OK;
            }
        }
        else {
            currentWeight.setText(null);
            indicator = IndicatorState.EMPTY;
        }
        // Animations start only on a state change, so frequent refreshes do not keep restarting
        // the 800 ms fade.
        if (this.indicatorState != indicator) {
            this.indicatorState = indicator;
            // These defaults also serve EMPTY, which has no case: all three lamps stay dim.
            float alphaIndicatorOk = 0.12f;
            float alphaIndicatorHigh = 0.08f;
            float alphaIndicatorLow = 0.08f;
            switch (indicator) {
                case LOW:
                    alphaIndicatorOk = 0.12f;
                    alphaIndicatorHigh = 0.08f;
                    alphaIndicatorLow = 1.0f;
                    break;
                case HIGH:
                    alphaIndicatorOk = 0.12f;
                    alphaIndicatorHigh = 1.0f;
                    alphaIndicatorLow = 0.08f;
                    break;
                case OK:
                    alphaIndicatorOk = 1.0f;
                    alphaIndicatorHigh = 0.08f;
                    alphaIndicatorLow = 0.08f;
                    break;
            }
            indicatorHigh.animate().alpha(alphaIndicatorHigh).setDuration(800);
            indicatorLow.animate().alpha(alphaIndicatorLow).setDuration(800);
            indicatorOk.animate().alpha(alphaIndicatorOk).setDuration(800);
        }
        // There is no new result when the model has no timestamp, when the timestamp equals the
        // one already shown, or when the list is empty. A shown result then waits for the scale to
        // empty; otherwise the live panel is shown.
        if (model.getLastWeightTakenAt() == null || model.getLastWeightTakenAt() == lastWeightTakenAt || model.getWeightsTaken().isEmpty()) {
            if (messageActive) {
                if (model.getCurrentWeight() != null && model.getCurrentWeight() <= EMPTY_WEIGHT) {
                    Log.d(TAG, "scale empty");
                    clearWeightTaken();
                }
            }
            else {
                startGroup.setVisibility(GONE);
                weightingGroup.setVisibility(VISIBLE);
            }
        }
        else {
            // weight taken
            double weightTaken = model.getWeightsTaken().get(model.getWeightsTaken().size() - 1);
            // The newest result is the last list entry. The difference is measured from the
            // violated limit: with min 480, a result of 470 shows "-10g"; with max 520, a result
            // of 535 shows "+15g".
            if (weightTaken < model.getCurrentOrder().getMinQuantity()) {
                weightTakenWarn.setText(WEIGHT_DISPLAY_FORMAT.format(weightTaken) + "g");
                difference.setText(WEIGHT_DIFFERENCE_FORMAT.format(weightTaken - model.getCurrentOrder().getMinQuantity()) + "g");
                okGroup.setVisibility(GONE);
                warningGroup.setVisibility(VISIBLE);
                Log.d(TAG, "weight low");
            } else if (weightTaken > model.getCurrentOrder().getMaxQuantity()) {
                weightTakenWarn.setText(WEIGHT_DISPLAY_FORMAT.format(weightTaken) + "g");
                difference.setText(WEIGHT_DIFFERENCE_FORMAT.format(weightTaken - model.getCurrentOrder().getMaxQuantity()) + "g");
                okGroup.setVisibility(GONE);
                warningGroup.setVisibility(VISIBLE);
                Log.d(TAG, "weight heigh");
            } else {
                weightTakenOk.setText(WEIGHT_DISPLAY_FORMAT.format(weightTaken) + "g");
                okGroup.setVisibility(View.VISIBLE);
                warningGroup.setVisibility(GONE);
                Log.d(TAG, "weight ok");
            }
            // The live panel stays hidden until clearWeightTaken brings it back.
            weightingGroup.setVisibility(GONE);

            // lastWeightTakenAt is set right after, so this result will not be shown or timed
            // again. An earlier result's timer is dropped, so it cannot clear this one early.
            handler.removeMessages(MSG_CLEAR_WEIGHT_TAKEN);
            handler.sendMessageDelayed(Message.obtain(handler, MSG_CLEAR_WEIGHT_TAKEN), WEIGHT_MESSAGE_TIMEOUT);
            lastWeightTakenAt = model.getLastWeightTakenAt();
            messageActive = true;
        }

        // needle

        double midWeight = (model.getCurrentOrder().getMaxQuantity() + model.getCurrentOrder().getMinQuantity()) / 2;
        // A missing reading counts as 0, which drives the needle to its left stop.
        double dataPoint = model.getCurrentWeight() != null ? model.getCurrentWeight() : 0;
        double angle;
        // Inside the range the needle moves linearly and spans ±30 degrees. Outside it grows
        // exponentially and meets ±30 at the limits. With min 480 and max 520 (mid 500, peak
        // 0.667), 490 gives -15. For 400: exp(0.4)/exp(0.08)*30 gives about -41.3. For 0:
        // exp(2)/exp(0.08)*30 gives about -205, clamped to -85.
        if (dataPoint < model.getCurrentOrder().getMinQuantity() || dataPoint > model.getCurrentOrder().getMaxQuantity()) {
            if (dataPoint < midWeight) {
                angle = -Math.exp(2 * (midWeight - dataPoint) / midWeight) / Math.exp(2 * (midWeight - model.getCurrentOrder().getMinQuantity()) / midWeight) * 30.0;
            } else if (dataPoint > midWeight) {
                angle = +Math.exp(2 * (dataPoint - midWeight) / midWeight) / Math.exp(2 * (model.getCurrentOrder().getMaxQuantity() - midWeight) / midWeight) * 30.0;
            } else {
                angle = 0;
            }
        } else {
            double peak = (model.getCurrentOrder().getMaxQuantity() - model.getCurrentOrder().getMinQuantity()) / 60.0;
            angle = (dataPoint - midWeight) / peak;
        }
        // Clamps the needle to ±85 degrees.
        if (angle < -85) {
            angle = -85;
        } else if (angle > 85) {
            angle = 85;
        }
        needle.setRotation((float) angle);

    }

    /**
     * Returns to the live panel. Removing the pending timeout keeps a stale message from firing
     * later. It is called by refresh when the scale empties or there is no order, and by the
     * handler after 30 seconds.
     */
    protected void clearWeightTaken() {
        Log.d(TAG, "clear Weight, last:" + lastWeightTakenAt);
        weightingGroup.setVisibility(VISIBLE);
        warningGroup.setVisibility(GONE);
        okGroup.setVisibility(GONE);
        messageActive = false;
        if (handler != null) {
            handler.removeMessages(MSG_CLEAR_WEIGHT_TAKEN);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the view, so the
     * timeout runs on that thread.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CLEAR_WEIGHT_TAKEN) {
                Log.d(TAG, "clear message received");
                clearWeightTaken();
            }
        }
    };

    /**
     * Each time it is called, it builds a new popup from the menu resource and gives each item its
     * own listener. Four items start an activity and one runs an UpgradeTask. The listeners return
     * false, so the click is not reported as consumed.
     */
    public void showOptionsMenu(View v) {
        PopupMenu menuPopup = new PopupMenu(getContext(), v);
        Menu menu = menuPopup.getMenu();
        menuPopup.getMenuInflater().inflate(R.menu.main_activity_options, menu);
        MenuItem item = menu.findItem(R.id.manual_sync);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getContext(), ManualSync.class);
                getContext().startActivity(intent);
                return false;
            }
        });
        item = menu.findItem(R.id.account_settings);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getContext(), AccountSetupActivity.class);
                getContext().startActivity(intent);
                return false;
            }
        });
        item = menu.findItem(R.id.scale_settings);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getContext(), ScaleSettingsDialog.class);
                getContext().startActivity(intent);
                return false;
            }
        });
        item = menu.findItem(R.id.upgrade);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                new UpgradeTask(getContext()).execute();
                return false;
            }
        });
        item = menu.findItem(R.id.info);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getContext(), InfoActivity.class);
                getContext().startActivity(intent);
                return false;
            }
        });
        menuPopup.show();
    }

    /**
     * Tells callers whether a result panel is currently shown.
     */
    public boolean isMessageActive() {
        return messageActive;
    }

    /**
     * Events are ignored while the last sync is still two days old or more. On a recent sync the
     * observer unregisters itself with the stored handle and nulls it, so refresh can register
     * again. The view changes are posted to the main looper because this callback is not assumed
     * to run on the UI thread.
     */
    final SyncStatusObserver syncObserver = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int which) {
            long lastSync = TorsatecAccount.lastSyncSince(getContext());
            if (lastSync >= DAYS2) {
                return;
            }
            // we have a recent sync. Remove warning
            ContentResolver.removeStatusChangeListener(syncObserverHandle);
            syncObserverHandle = null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    syncWarningIcon.setVisibility(GONE);
                    syncWarningText.setVisibility(GONE);
                }
            });
        }
    };
    /**
     * 1000*60*60*24*2 = 172,800,000 ms, which still fits in int arithmetic before widening.
     */
    private static final long DAYS2 = 1000 * 60 * 60 * 24 * 2;

    /**
     * The handle returned by addStatusChangeListener; null means no listener is registered.
     */
    Object syncObserverHandle = null;
}
