/*
 * Bound service that keeps one reader thread connected to the scale and broadcasts readings and
 * connection states within the app under EVENT. connect replaces any running thread; close
 * interrupts it and closes the socket. A thread stops once it is no longer the current reader. The
 * thread loops: parse the address, connect, read lines until the stream ends or fails, then wait
 * RETRY_DELAY and start over. The address is read again on each attempt, so a changed one takes
 * effect on the next connection.
 */
package ch.torsatec.mdc.weighting;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ch.torsatec.mdc.common.settings.Preferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Reads the scale over TCP at the "host:port" of the Preferences. The scale streams a line
 * "S D grams g" while the weight moves and "S S grams g" once it is stable. Each reading is
 * broadcast as currentWeight, a reading that turns from moving to stable also as weightTaken.
 */
public class ScaleService extends Service {

    public static final String EVENT = "ch.torsatec.mdc.weighting.Scale.event";
    /**
     * Milliseconds between connection attempts.
     */
    static final long RETRY_DELAY = 3000;

    public enum ConnectionState {
        /**
         * Sent as the ordinal in the "state" extra, so receivers decode it by position in this
         * list.
         */
        DISCONNECTED, CONNECTING, CONNECTED, COMMUNICATION_ERROR, CONFIGURATION_ERROR
    }

    public class ScaleBinder extends Binder {
        public ScaleService getService() {
            return ScaleService.this;
        }
    }

    private final IBinder binder = new ScaleBinder();
    /**
     * The current reader thread. A thread keeps running only while this field is that thread, so
     * clearing or replacing it stops the old one at its next check.
     */
    private volatile Thread reader;
    /**
     * Kept so close can break a blocking connect or read from another thread.
     */
    private volatile Socket socket;
    /**
     * Read and written only inside synchronized methods.
     */
    private boolean suspended;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stops the reader and closes the socket, so nothing keeps running after the service is
        // destroyed.
        close();
        super.onDestroy();
    }

    public String getDeviceName() {
        String address = Preferences.getScaleAddress(this);
        // Falls back to the no_scale text when no address is set.
        return address != null ? address : getString(R.string.no_scale);
    }

    /** Suspended, the connection is closed and no retry runs until it is resumed. */
    public synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (suspended) {
            close();
        } else {
            connect();
        }
    }

    /** (Re)connects on a background thread, retrying every RETRY_DELAY ms until closed. */
    public synchronized void connect() {
        // Closing first keeps at most one reader. The old thread sees that reader changed and
        // exits.
        close();
        if (!suspended) {
            reader = new Thread("scale") {
                @Override
                public void run() {
                    // Passes itself, so read can tell when it has been replaced.
                    read(this);
                }
            };
            reader.start();
        }
    }

    private synchronized void close() {
        if (reader != null) {
            // The interrupt ends a sleep between retries. A blocked socket read is broken by the
            // socket close below.
            reader.interrupt();
            reader = null;
        }
        try {
            // socket is null before the first attempt; that exception is swallowed along with any
            // close error.
            socket.close();
        } catch (Exception ex) {
            // none open
        }
    }

    private void read(Thread self) {
        // Loops only while this thread is the current reader.
        while (reader == self) {
            String address = Preferences.getScaleAddress(this);
            String host;
            int port;
            try {
                // Splits at the last colon, e.g. "scale:4001" gives host "scale" and port 4001.
                host = address.substring(0, address.lastIndexOf(':'));
                port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
            } catch (RuntimeException ex) {
                send(ConnectionState.CONFIGURATION_ERROR, String.valueOf(address));
                return;
            }
            Socket s = new Socket();
            // Published before connecting, so close can abort even a pending connect.
            socket = s;
            try {
                send(ConnectionState.CONNECTING, address);
                // Gives up after 5000 ms.
                s.connect(new InetSocketAddress(host, port), 5000);
                send(ConnectionState.CONNECTED, address);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                boolean moving = false;
                String line;
                while ((line = in.readLine()) != null) {
                    // Splits on whitespace, e.g. "S S 1250.5 g" gives status "S" in f[1] and
                    // weight 1250.5 from f[2].
                    String[] f = line.trim().split("\\s+");
                    // Lines with fewer than three fields are skipped.
                    if (f.length < 3) {
                        continue;
                    }
                    double weight = Double.parseDouble(f[2]);
                    Intent event = new Intent(EVENT).setPackage(getPackageName()).putExtra("currentWeight", weight);
                    // weightTaken fires once per settle: on the first S line after a D line. Later
                    // S lines carry only currentWeight.
                    if (moving && "S".equals(f[1])) {
                        event.putExtra("weightTaken", weight);
                    }
                    // Any status other than D, including S, counts as not moving.
                    moving = "D".equals(f[1]);
                    sendBroadcast(event);
                }
                // The scale ended the stream.
                send(ConnectionState.DISCONNECTED, address);
            } catch (IOException | NumberFormatException ex) {
                // Errors caused by close replacing this thread are not reported.
                if (reader == self) {
                    send(ConnectionState.COMMUNICATION_ERROR, ex.getMessage());
                }
            } finally {
                try {
                    s.close();
                } catch (IOException ex) {
                    // already closed
                }
            }
            try {
                // Both end of stream and errors lead to another attempt after the delay.
                Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException ex) {
                // Interrupted by close, so the thread ends.
                return;
            }
        }
    }

    private void send(ConnectionState state, String description) {
        // The state goes as its ordinal, with the address or the error message as the description.
        sendBroadcast(new Intent(EVENT).setPackage(getPackageName()).putExtra("state", state.ordinal())
                .putExtra("ch.torsatec.mdc.weighting.Scale.description", description));
    }
}
