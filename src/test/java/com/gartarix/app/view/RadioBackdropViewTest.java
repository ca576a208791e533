/*
 * Serves an 8 by 8 PNG from a local HTTP server and checks that RadioBackdropView starts with no
 * drawable and gets one once setArtworkUrl has loaded the image. It also checks that show and hide
 * switch visibility between VISIBLE and GONE.
 */
package com.gartarix.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RadioBackdropViewTest {

    @Test
    public void loadsTheLogoAndShowsOrHides() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // TestSupport is package-private in com.gartarix.app, so this sub-package opens its own
        // HttpServer; port 0 takes a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            // The exact PNG size is sent as the content length, known up front since the image was
            // compressed before the server started.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RadioBackdropView view = new RadioBackdropView(activity);
            activity.setContentView(view);
            assertNull(view.getDrawable());

            view.setArtworkUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png");
            // Same pump as TestSupport.waitFor: idleFor moves the paused main looper's clock by 50
            // ms so posted results are delivered, the short real sleep gives background work time,
            // and 20 s of real time is the cap.
            long deadline = System.currentTimeMillis() + 20000;
            while (view.getDrawable() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
            assertNotNull(view.getDrawable());

            view.show();
            assertEquals(View.VISIBLE, view.getVisibility());
            view.hide();
            assertEquals(View.GONE, view.getVisibility());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
