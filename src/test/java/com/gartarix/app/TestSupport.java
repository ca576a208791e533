package com.gartarix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Shared test helpers: a local HTTP server, a main-looper pump and the load-list steps of the main
 * screen.
 */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Serves the given paths on 127.0.0.1; any other path answers 404.
     */
    static final class Server implements AutoCloseable {
        /**
         * This is a concurrent map because tests add entries while the server's handler thread
         * reads them.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        private final HttpServer server;

        Server() throws IOException {
            // Port 0 lets the system pick a free port, and url() reads back the port actually
            // bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // For HttpServer, a length of -1 means no body, which is sent together with 404
                // for unknown paths.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                // The exchange is closed on both paths, including a 404 with no body.
                exchange.close();
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // stop(0) returns at once without waiting for exchanges still open.
            server.stop(0);
        }
    }

    /**
     * Runs the paused main looper, and the time it posts for, until the condition holds or 20 s of
     * real time pass.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        // Work runs on real background threads and posts results to the paused main looper. Both
        // real time (the sleep) and looper time (idleFor) must pass.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the loop goes on until the condition or the
                // deadline.
                Thread.currentThread().interrupt();
            }
        }
        // The condition is checked once more, so it passes if it became true on the last pass;
        // otherwise the failure names what was awaited.
        assertTrue("Timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * Silent 4 kHz mono 16-bit PCM in a WAV container: a stream the player can prepare without a
     * network.
     */
    static byte[] silentWav(int seconds) {
        // 4000 samples/s × 2 bytes (16-bit mono) = 8000 data bytes per second, so one second gives
        // an 8044-byte file.
        int dataSize = 8000 * seconds;
        // The header is 44 bytes: 12 for RIFF/WAVE, 24 for the fmt chunk and 8 for the data chunk
        // header. WAV fields are little-endian.
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file size minus 8. The fmt fields are: chunk size 16, format 1
        // (PCM), 1 channel, 4000 Hz, 8000 bytes/s, block align 2 and 16 bits.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(4000).putInt(8000)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        // allocate leaves the sample bytes at zero, which is silence.
        return wav.array();
    }

    /**
     * A list with two news channels and one sports channel, each a WAV stream on the server.
     */
    static String serveChannelList(Server server) {
        // The list order news1, sport1, news2 gives the grid order Noticias Uno, Deportes Uno,
        // Noticias Dos, which the tests index into.
        for (String name : new String[] {"news1", "sport1", "news2"}) {
            server.files.put("/live/" + name + ".wav", silentWav(1));
        }
        String list = "#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"Noticias\",Noticias Uno\n" + server.url("/live/news1.wav") + "\n"
                + "#EXTINF:-1 group-title=\"Deportes\",Deportes Uno\n" + server.url("/live/sport1.wav") + "\n"
                + "#EXTINF:-1 group-title=\"Noticias\",Noticias Dos\n" + server.url("/live/news2.wav") + "\n";
        server.files.put("/lista.m3u", list.getBytes(StandardCharsets.UTF_8));
        return server.url("/lista.m3u");
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the load dialog from the Lists section and submits the URL, as a user would.
     */
    static void submitList(MainActivity activity, String url, boolean save) {
        activity.findViewById(R.id.navLists).performClick();
        // Lists is opened first so that actionButton is the load-list button.
        activity.findViewById(R.id.actionButton).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.listUrlInput)).setText(url);
        ((CheckBox) dialog.findViewById(R.id.saveListCheck)).setChecked(save);
        dialog.findViewById(R.id.loadButton).performClick();
    }

    /**
     * Loads the list and answers the analysis question with "Usar lista".
     */
    static void loadList(MainActivity activity, String url, boolean save) {
        submitList(activity, url, save);
        // The load dialog still showing is the "before" dialog that the question must replace.
        answerAnalysisQuestion(latestDialog(), R.id.dialogCancel);
    }

    /**
     * Waits for the analysis question that follows the given dialog and clicks the given button:
     * dialogCancel is "Usar lista", dialogOk is "Analizar".
     */
    static void answerAnalysisQuestion(Dialog before, int button) {
        // The question appears only after the list is fetched on another thread, so dialogs are
        // compared by identity.
        waitFor("the analysis question", () -> latestDialog() != before);
        latestDialog().findViewById(button).performClick();
    }

    /**
     * Waits until the main screen's grid shows the given number of rows.
     */
    static RecyclerView grid(MainActivity activity, int rows) {
        RecyclerView recycler = activity.findViewById(R.id.channelRecycler);
        // This counts laid-out child views, not adapter items, so it also waits for layout to
        // finish.
        waitFor(rows + " rows", () -> recycler.getChildCount() == rows);
        return recycler;
    }
}
