package readtv.ghs.tv.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import readtv.ghs.tv.App;
import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;

/**
 * What the tests of the home screen use: the windows on screen (activity, popups, dialogs), their
 * texts and loaded images, keys pressed as on a remote, the device's fund on the backend, and
 * small servers standing in for one backend URL.
 */
final class HomeScreen {
    private HomeScreen() {
    }

    /**
     * Waits like TestSupport.waitFor, letting the main looper's clock run 10 ms a round: work
     * that other threads hand back after a delay (Picasso's batches) waits for that clock.
     */
    static void await(String what, Callable<Boolean> condition) {
        TestSupport.waitFor(what, () -> {
            TestSupport.advance(10);
            return condition.call();
        });
    }

    /** The root views of every window now on screen, newest last. */
    static List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE) {
                shown.add(v);
            }
        }
        return shown;
    }

    /** The newest window holding a view with this id, or null. */
    static View window(int id) {
        List<View> shown = windows();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(id) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    static <T extends View> T find(int id) {
        View w = window(id);
        return w == null ? null : w.<T>findViewById(id);
    }

    /** Texts of the shown TextViews under root, in layout order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The bitmap an ImageView shows once its image has loaded (not a resource placeholder). */
    static Bitmap loaded(ImageView view) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable && d.getClass() != BitmapDrawable.class ? ((BitmapDrawable) d).getBitmap() : null;
    }

    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** A form POST outside the app (what another client of the backend would do); the answer body. */
    static String post(String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b; (b = in.read()) >= 0; ) {
                    body.write(b);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            throw new AssertionError(url, e);
        }
    }

    /**
     * A server on 127.0.0.1 standing in for one backend URL: it answers a GET with the body it
     * was given and keeps the body of the last POST.
     */
    static final class Spy implements AutoCloseable {
        final HttpServer server;
        final String url;
        volatile String body;
        volatile String answer;

        Spy(String answer) throws IOException {
            this.answer = answer;
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (int b; (b = in.read()) >= 0; ) {
                        out.write(b);
                    }
                    if ("POST".equals(exchange.getRequestMethod())) {
                        body = out.toString("UTF-8");
                    }
                }
                byte[] reply = this.answer.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/spy";
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /**
     * Waits for this test's start of the app: config loaded and the device logged in, with the
     * app's fund the backend's. (Later tests of a JVM find the flags and the preferences of the
     * one before, so the start time App clears and sets again tells this start apart.)
     */
    static void awaitStart() {
        TestSupport.awaitLogin();
        TestSupport.waitFor("this start", () -> PreferencesManager.getInstance().getString(Constants.APP_START_TIME, "").length() > 0
                && PreferencesManager.getInstance().getFund() == backendFund());
    }

    /** Lets the app take one backend URL of its config from elsewhere. */
    static void configUrl(String key, String url) {
        JsonObject config = JsonParser.parseString(TestSupport.get(Constants.Url.BASE_URL)).getAsJsonObject();
        config.addProperty(key, url);
        VariantUriUtil.init(config.toString());
    }

    /** The device's fund as the backend holds it: the newest row of its fund ledger. */
    static int backendFund() {
        JsonArray rows = JsonParser.parseString(TestSupport.get(DeviceUriUtil.getDevice_fund_change_log())).getAsJsonArray();
        return rows.size() == 0 ? 0 : rows.get(0).getAsJsonObject().get("fund").getAsInt();
    }

    /**
     * Earns the device at least this fund with lucky bags (100 each) as another session of the
     * app would, then lets the app log in again so its fund follows.
     */
    static void earn(int atLeast) {
        while (backendFund() < atLeast) {
            String answer = post(DeviceUriUtil.getDraw_video_log(), "rule_id=3&order=0&is_completed=true");
            if (!answer.contains("\"fund\"")) {
                throw new AssertionError(answer);
            }
        }
        int fund = backendFund();
        ((App) RuntimeEnvironment.getApplication()).loadUserInfo();
        TestSupport.waitFor("fund " + fund, () -> PreferencesManager.getInstance().getFund() == fund);
    }
}
