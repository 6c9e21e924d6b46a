package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the scale, for running the app here: java stubs/ScaleSimulator.java PORT
 * Reads weights in grams from standard input, one a line, and streams the current weight about
 * four times a second to each client on 127.0.0.1:PORT: "S D grams g" (moving) for the first
 * second after a change, then "S S grams g" (stable).
 */
public class ScaleSimulator {
    static volatile String weight = "0";
    static volatile long changedAt;
    static final List<PrintStream> CLIENTS = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        CLIENTS.add(new PrintStream(server.accept().getOutputStream(), true));
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        };
        Thread streamer = new Thread() {
            @Override
            public void run() {
                while (true) {
                    String line = "S " + (System.currentTimeMillis() - changedAt < 1000 ? "D " : "S ") + weight + " g";
                    for (PrintStream client : CLIENTS) {
                        client.println(line);
                        if (client.checkError()) {
                            CLIENTS.remove(client);
                        }
                    }
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        streamer.setDaemon(true);
        acceptor.start();
        streamer.start();
        System.out.println("ScaleSimulator on 127.0.0.1:" + args[0] + ", type a weight in grams and Enter");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                weight = Double.toString(Double.parseDouble(line.trim()));
                changedAt = System.currentTimeMillis();
            }
        }
    }
}
