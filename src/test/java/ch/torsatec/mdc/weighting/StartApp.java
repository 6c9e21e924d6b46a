/*
 * Plays the host of the app in quarter-second steps for the requested time. Each step first lets
 * real threads run, then moves Robolectric's main looper clock by the same amount. Within a step,
 * requested syncs run, the scale address is entered once and weighing starts when possible. The
 * visible texts are printed only when they differ from the last print. At the end the window is
 * drawn into a bitmap, which needs the native graphics mode.
 */
package ch.torsatec.mdc.weighting;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ch.torsatec.mdc.provider.sync.TorsatecAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here (not part of the normal test run):
 * mvn -B test -Dtest=StartApp [-Dseconds=20] [-Dserver=http://127.0.0.1:PORT -Duser=U -Dpassword=P]
 * [-Dscale=127.0.0.1:PORT]. It does the host's part: binds ScaleService, runs the requested syncs,
 * types the given settings into the account and scale settings screens and, once Start is enabled,
 * starts weighing with the first weigher, as a person would.
 * Prints the title and the shown texts whenever they change; writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server");
        if (server != null) {
            setUpAccount(server, System.getProperty("user"), System.getProperty("password"));
        }
        start();
        String scaleAddress = System.getProperty("scale");
        String shown = "";
        // Integer.getInteger reads the system property "seconds". Four steps per second gives 80
        // steps for the default of 20.
        for (int i = 0; i < 4 * Integer.getInteger("seconds", 20); i++) {
            // The sleep lets socket and sync threads work in real time. idleFor then runs the main
            // looper tasks due within the same quarter second, because under Robolectric that
            // looper only moves when told to.
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            runRequestedSyncs();
            // With a server, the address waits until lastSyncSince is below Long.MAX_VALUE, which
            // the loop takes as a sign that a sync was recorded. Without a server, the address is
            // entered on the first step.
            if (scaleAddress != null && (server == null || TorsatecAccount.lastSyncSince(app) < Long.MAX_VALUE)) {
                ScaleSettingsDialog dialog = Robolectric.setupActivity(ScaleSettingsDialog.class);
                ((EditText) dialog.findViewById(R.id.address)).setText(scaleAddress);
                dialog.save(null);
                // Clearing the address makes the dialog step run only once.
                scaleAddress = null;
            }
            // Checking for a current order keeps an order already in progress from being restarted
            // on every step.
            if (activity.findViewById(R.id.btn_start).isEnabled() && model.getCurrentOrder() == null) {
                startWeighing();
            }
            String now = activity.getTitle() + " | " + texts(activity.getWindow().getDecorView());
            if (!now.equals(shown)) {
                System.out.println(shown = now);
            }
        }
        View root = activity.getWindow().getDecorView();
        // The qualifiers ask for 360 by 640 dp at xhdpi, a factor of two, so a full-screen decor
        // view gives a bitmap of 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under mvn is the module folder,
        // where target exists.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Collects visible text depth first. An INVISIBLE or GONE view drops its whole subtree. A
     * TextView, which also covers buttons and edit fields, gives its text plus a space. A
     * ViewGroup joins its children's texts, and any other view gives "". For example, a visible
     * layout holding a shown "A" and a gone "B" gives "A ".
     */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }
}
