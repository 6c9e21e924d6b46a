/*
 * Main screen, which owns a controller over a fresh model and forwards every lifecycle callback
 * and activity result to it. The controller's onCreate runs before setContentView because the view
 * comes from the controller. Start is forwarded after super, while stop and destroy are forwarded
 * before super.
 */
package ch.torsatec.mdc.weighting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The main screen: hands its lifecycle to the WeightingController.
 */
public class WeightingActivity extends Activity {

    final WeightingController controller = new WeightingController(new WeightingModel());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller.onCreate(savedInstanceState, this);
        setContentView(controller.onCreateView());
        // Runs on every creation of the screen, including recreations.
        WifiMonitoringService.scheduleAlarm(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        controller.onStart();
    }

    @Override
    protected void onStop() {
        controller.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        controller.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        controller.onActivityResult(requestCode, resultCode, data);
    }
}
