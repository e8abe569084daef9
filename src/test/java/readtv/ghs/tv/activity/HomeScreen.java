package readtv.ghs.tv.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;

import static org.junit.Assert.assertEquals;

/**
 * What the tests of the home screen use: the windows on screen (activity, popups, dialogs), their
 * texts and loaded images, keys pressed as on a remote, backend URLs of the config taken from
 * elsewhere and lucky bags earned on the backend.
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

    /** The newest window on screen (attached and visible) holding a view with this id, or null. */
    static View window(int id) {
        List<View> roots = TestSupport.windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View w = roots.get(i);
            if (w.isAttachedToWindow() && w.getVisibility() == View.VISIBLE && w.findViewById(id) != null) {
                return w;
            }
        }
        return null;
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

    /** Lets the app take one backend URL of its config from elsewhere. */
    static void configUrl(String key, String url) {
        JsonObject config = JsonParser.parseString(TestSupport.get(Constants.Url.BASE_URL)).getAsJsonObject();
        config.addProperty(key, url);
        VariantUriUtil.init(config.toString());
    }

    /**
     * Earns the device at least this fund with lucky bags (100 each) as another session of the
     * app would, then lets the app log in again so its fund follows.
     */
    static void earn(int atLeast) {
        while (TestSupport.backendFund() < atLeast) {
            assertEquals("lucky bag paid", 201, TestSupport.post(DeviceUriUtil.getDraw_video_log(), "rule_id=3&order=0&is_completed=true"));
        }
        TestSupport.relogin();
    }
}
