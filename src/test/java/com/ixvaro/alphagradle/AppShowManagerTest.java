/*
 * Tests AppShowManager against a local HttpServer that serves a JSON app list and an icon from the
 * served map. The server can answer with any status, return 404 for unknown paths, or cut a
 * response halfway. Each test writes or deletes the cached list in the activity's cache directory,
 * starts a manager through showApp, then checks the popup, the address that Install opens, the
 * spinner, the listener counts and what was cached. The last test shows that a finishing activity
 * gets no dialog, toast or request.
 */
package com.ixvaro.alphagradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.ixvaro.beach.R;
import com.ixvaro.beach.StartApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppShowManagerTest {
    /**
     * Colour of the served 8x8 icon, checked again on the popup's ImageView.
     */
    private static final int ICON_COLOUR = 0xFF1B5E20;
    /**
     * Request path to response body; the handler reads it on server threads, so the map is
     * concurrent.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Counts only requests for .json paths, which tells whether the list came from the cache or
     * the server.
     */
    private final AtomicInteger listRequests = new AtomicInteger();
    /**
     * Status sent for paths that have a body; paths with no body always get 404.
     */
    private volatile int status = 200;
    private volatile boolean shown;
    private volatile int failures;
    /** A path whose body stops halfway, hangs for stallMillis, and then loses its connection. */
    private volatile String cutPath;
    /**
     * Used only when the path equals cutPath.
     */
    private volatile long stallMillis;
    private HttpServer server;
    private Activity activity;
    private ProgressDialog spinner;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system choose a free port; the real port is read back for the URL and
        // for the icon entries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getPath().endsWith(".json")) {
                listRequests.incrementAndGet();
            }
            if (exchange.getRequestURI().getPath().equals(cutPath)) {
                // Length 0 means a chunked body of unknown length, so the client cannot know the
                // body is cut short until the connection drops.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                try {
                    Thread.sleep(stallMillis);
                } catch (InterruptedException e) {
                }
                // Throwing from the handler drops the connection after the partial body.
                throw new IOException("connection dropped");
            }
            exchange.sendResponseHeaders(body == null ? 404 : status, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // AppInfoConfig reads this property, so every manager built afterwards fetches from this
        // server.
        System.setProperty("appinfo.json.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/list/apps.json");
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(ICON_COLOUR);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        served.put("/icon.png", png.toByteArray());
        // A plain Activity is enough for most tests; the first test replaces it with the real
        // start screen.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String entry(String pkg, String countries) {
        // Every entry's icon points at /icon.png on this server. The countries text is inserted as
        // written, so "\"\"" gives [""].
        return "{\"pkg\": \"" + pkg + "\", \"url\": \"http://127.0.0.1:" + server.getAddress().getPort()
                + "/icon.png\", \"country\": [" + countries + "]}";
    }

    private static byte[] list(String market, String... entries) {
        // The market field is left out when market is null, which failuresCloseTheSpinner uses.
        return ("{" + (market == null ? "" : "\"market\": \"" + market + "\", ") + "\"app\": ["
                + String.join(", ", entries) + "]}").getBytes();
    }

    private File cachedList() {
        return new File(activity.getCacheDir(), "apps.json");
    }

    /** Starts a manager as the start screen does and waits for its popup or its end. */
    private void showApp() throws InterruptedException {
        // Resets the flags and dialogs from any earlier run in the same test.
        shown = false;
        failures = 0;
        ShadowDialog.reset();
        new AppShowManager(activity, new AppShowManager.AppShowListener() {
            public void onShown() {
                shown = true;
            }

            public void onFailed() {
                failures++;
            }
        });
        // The spinner is read right after construction, so the manager must show it synchronously.
        spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waits up to 5 s for a popup, a failure or a closed spinner; the next wait gives a popup
        // that comes just after the spinner closes another 300 ms.
        StartApp.run(5000, () -> shown || failures > 0 || !spinner.isShowing());
        StartApp.run(300, () -> shown);
    }

    /** Taps Install on the popup and returns the address it opened. */
    private String install() {
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.btn_install).performClick();
        // The popup's Install button starts an ACTION_VIEW intent whose data is the market prefix
        // followed by the package name.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    @Test
    public void startScreenPopupOffersAnotherApp() throws InterruptedException {
        served.put("/list/apps.json", list("market://details?id=", entry("com.example.forest", "\"\"")));
        activity = Robolectric.setupActivity(AppSetWallpaper.class);
        // Waits until the latest dialog is no longer the spinner, which means the popup is up.
        StartApp.run(5000, () -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ImageView icon = ShadowDialog.getLatestDialog().findViewById(R.id.pkg_icon);
        assertEquals(ICON_COLOUR, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(4, 4));
        assertEquals("market://details?id=com.example.forest", install());
        assertTrue(cachedList().exists());
        // The icon is cached under the package's last dot-separated part: forest for
        // com.example.forest.
        assertTrue(new File(activity.getCacheDir(), "forest").exists());
    }

    @Test
    public void ownAppIsNeverOffered() throws InterruptedException {
        // An entry for this app's own package produces no popup, and the spinner still closes.
        served.put("/list/apps.json", list("market://", entry(activity.getPackageName(), "\"\"")));
        showApp();
        assertFalse(shown);
        assertFalse(spinner.isShowing());
    }

    @Test
    public void simCountryChoosesEntriesUnlessNoneMatches() throws InterruptedException {
        // SIM country FR matches the lowercase "fr" entry, so only a.france qualifies.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("FR");
        served.put("/list/apps.json", list("m:", entry("a.germany", "\"de\""), entry("a.france", "\"de\", \"fr\"")));
        showApp();
        assertEquals("m:a.france", install());

        // Deleting the cached list forces a new fetch, so the changed list is used.
        assertTrue(cachedList().delete());
        // With no entry for FR, the manager falls back to the listed entries instead of offering
        // nothing.
        served.put("/list/apps.json", list("m:", entry("a.germany", "\"de\"")));
        showApp();
        assertEquals("m:a.germany", install());
    }

    @Test
    public void listIsCachedForTwelveHours() throws Exception {
        served.put("/list/apps.json", list("m:", entry("a.served", "\"\"")));
        try (FileOutputStream out = new FileOutputStream(cachedList())) {
            out.write(list("m:", entry("a.cached", "\"\"")));
        }
        // A fresh cache file is used without contacting the server: a.cached is offered and no
        // request is made.
        showApp();
        assertEquals("m:a.cached", install());
        assertEquals(0, listRequests.get());

        // Dating the file 13 hours back makes it stale, so the list is fetched once and a.served
        // is offered.
        assertTrue(cachedList().setLastModified(System.currentTimeMillis() - 13 * 3600 * 1000L));
        showApp();
        assertEquals("m:a.served", install());
        assertEquals(1, listRequests.get());
    }

    @Test
    public void malformedEntryDropsTheCachedList() throws Exception {
        try (FileOutputStream out = new FileOutputStream(cachedList())) {
            // This entry has no url or country and carries an unknown size field.
            out.write(list("m:", "{\"pkg\": \"a.b\", \"size\": 3}"));
        }
        showApp();
        assertFalse(shown);
        assertFalse(spinner.isShowing());
        // The bad list shows nothing, closes the spinner and deletes the cached file, so the next
        // run fetches again.
        assertFalse(cachedList().exists());
    }

    @Test
    public void failuresCloseTheSpinner() throws InterruptedException {
        // Without a market field, nothing is shown and onFailed is not called, though the list is
        // still cached, which is why the next step deletes it.
        served.put("/list/apps.json", list(null, entry("a.b", "\"\"")));
        showApp();
        assertFalse(shown || failures > 0 || spinner.isShowing());

        assertTrue(cachedList().delete());
        // A 500 answer is also ended quietly, without onFailed.
        status = 500;
        showApp();
        assertFalse(shown || failures > 0 || spinner.isShowing());

        // nothing listens there: the connection is refused
        System.setProperty("appinfo.json.url", "http://127.0.0.1:1/list/apps.json");
        showApp();
        // Only a connection that cannot be made counts as a failure, reported once.
        assertEquals(1, failures);
        assertFalse(shown || spinner.isShowing());
    }

    @Test
    public void interruptedDownloadsFailOnceAndCacheNothing() throws InterruptedException {
        served.put("/list/apps.json", list("m:", entry("a.b", "\"\"")));
        cutPath = "/list/apps.json";
        // longer than the 3 s read timeout
        stallMillis = 4000;
        showApp();
        assertEquals(1, failures);
        // A list cut off by the read timeout fails once and leaves no cache file.
        assertFalse(shown || spinner.isShowing() || cachedList().exists());

        cutPath = "/icon.png";
        // With no stall, the icon's connection drops after half the bytes; that also fails once
        // and leaves no icon file named b.
        stallMillis = 0;
        showApp();
        assertEquals(1, failures);
        assertFalse(shown || spinner.isShowing() || new File(activity.getCacheDir(), "b").exists());
    }

    @Test
    public void finishingActivityGetsNoSpinnerToastOrRequest() throws InterruptedException {
        activity.finish();
        ShadowDialog.reset();
        // A null listener is accepted here because no callback is expected from a finishing
        // activity.
        new AppShowManager(activity, null);
        AppUtils.showToast(activity, "gone");
        // Runs the looper for the full 300 ms so anything posted later would still show up.
        StartApp.run(300, () -> false);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, listRequests.get());
    }
}
