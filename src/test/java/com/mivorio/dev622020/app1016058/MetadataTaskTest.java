/*
 * Runs MetadataTask against two local HTTP servers and records each listener callback as a string.
 * fetch starts the task, waits up to 20 seconds for its background work, then drains the main
 * looper so the callbacks, which must arrive on the main thread, are in the list before it is
 * returned. One test holds a real listener connection open to a StationServer so its status
 * reports one listener; the other serves chosen bodies and status codes to pin the error codes -1,
 * -3 and -2, each followed by the empty result.
 */
package com.mivorio.dev622020.app1016058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StationServer;

/** MetadataTask reads the Shoutcast v1 status page (/7.html) of a live stream's server. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    /**
     * Shared by every fetch in a test, so a test clears it between calls.
     */
    private final List<String> events = new ArrayList<String>();

    /** Runs the task as an activity does and returns what its listener heard, in order. */
    private List<String> fetch(String uri) throws Exception {
        MetadataTask task = new MetadataTask(new MetadataTask.ResultListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                // Fails inside the callback if the task reports from its worker thread instead of
                // the main one.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                // The comparison with ShoutcastInfo.empty() is by identity, so only that shared
                // instance prints as "empty"; anything else prints its seven fields joined by
                // commas.
                events.add(info == ShoutcastInfo.empty() ? "empty" : info.currentListeners + ","
                        + info.status + "," + info.peakListeners + "," + info.maxListeners + ","
                        + info.uniqueListeners + "," + info.bitrate + "," + info.getSongTitle());
            }

            @Override
            public void onError(String text, int code) {
                events.add(code + " " + text);
            }
        });
        task.execute(uri);
        // get blocks until the background work ends; the callbacks are posted to the main looper,
        // not yet run, at that point.
        task.get(20, TimeUnit.SECONDS);
        // Robolectric's main looper runs posted work only when told to, so this is what delivers
        // the callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void readsTheStationStatusWhileSomeoneListens() throws Exception {
        StationServer station = new StationServer(new File("stubs/media"), 0);
        station.start();
        String live = "http://localhost:" + station.getPort() + "/live/tone-440.wav";
        // This connection stays open through the fetch; the expected first field, current
        // listeners, is 1.
        HttpURLConnection listener = (HttpURLConnection) new URL(live).openConnection();
        try {
            assertEquals(200, listener.getResponseCode());
            // Fields in the order the listener joins them: current listeners, status, peak, max,
            // unique, bitrate, song title.
            assertEquals(Arrays.asList("1,1,1,32,1,64,tone-440"), fetch(live));
        } finally {
            listener.disconnect();
            station.stop();
        }
    }

    @Test
    public void otherServersGiveAnErrorCodeWithTheStreamUriThenTheEmptyResult() throws Exception {
        // One-element arrays let the anonymous handler read values that the test changes between
        // fetches.
        final int[] status = {200};
        final String[] page = {""};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page[0].getBytes("UTF-8");
                // The length sent is the byte count of the UTF-8 body, which for non-ASCII text
                // differs from the string length.
                exchange.sendResponseHeaders(status[0], body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        String live = "http://localhost:" + server.getAddress().getPort() + "/stream";
        try {
            // The song title is the rest of the body, commas and all; status 0 is offline
            page[0] = "<HTML><body>3,0,5,100,2,128,Artist, Title</body></HTML>";
            assertEquals(Arrays.asList("3,0,5,100,2,128,Artist, Title"), fetch(live));
            events.clear();
            // A 200 page without the comma-separated status fields gives error code -1 with the
            // stream uri as its text.
            page[0] = "<html><body>It works!</body></html>";
            assertEquals(Arrays.asList("-1 " + live, "empty"), fetch(live));
            events.clear();
            // A non-200 status gives code -3.
            status[0] = 404;
            page[0] = "Not found";
            assertEquals(Arrays.asList("-3 " + live, "empty"), fetch(live));
        } finally {
            server.stop(0);
        }

        events.clear();
        // Binding port 0 and closing the socket yields a port that is most likely unused, so the
        // connection is refused and the task reports -2.
        ServerSocket free = new ServerSocket(0);
        free.close();
        String unreachable = "http://localhost:" + free.getLocalPort() + "/live/radio";
        assertEquals(Arrays.asList("-2 " + unreachable, "empty"), fetch(unreachable));
    }
}
