/*
 * Drives the launcher from splash to home under Robolectric. Every Picasso request URI is recorded
 * through a request transformer, and the visible views of every window are then walked to print
 * their text.
 */
package readtv.ghs.tv;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import readtv.ghs.tv.activity.HomeActivity;
import readtv.ghs.tv.activity.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on this host against the backend stand-in and prints its home screen:
 * mvn -B -o test -Dtest=RunApp. Robolectric creates App from the manifest; this starts the
 * launcher, follows it to home and prints the texts shown and the images asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        List<String> images = new ArrayList<>();
        // The singleton must be set before any activity asks Picasso for an image, because Picasso
        // refuses to replace an existing singleton.
        Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication())
                .requestTransformer(request -> {
                    images.add(request.uri.toString());
                    // The request is returned unchanged, so the transformer only records it.
                    return request;
                }).build());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        TestSupport.awaitLogin();
        // The 2100 ms step leaves 100 ms past the splash delay.
        TestSupport.advance(2100); // the splash shows for 2 s
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        // Clearing here keeps only home's image requests in the printed list.
        images.clear();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        RecyclerView tiles = home.findViewById(R.id.earn_tile);
        // Each poll advances the clock 10 ms so posted work runs, until the adapter holds more
        // than two items.
        TestSupport.waitFor("tiles", () -> {
            TestSupport.advance(10);
            return tiles.getAdapter().getItemCount() > 2;
        });
        // Another 300 steps of 10 ms give 3 s for images and delayed posts to settle.
        for (int i = 0; i < 300; i++) {
            TestSupport.advance(10);
        }
        // Every window is walked, so popups and dialogs print their text as well.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            List<String> texts = new ArrayList<>();
            collect(window, texts);
            if (!texts.isEmpty()) {
                System.out.println("[window] " + String.join(" | ", texts));
            }
        }
        System.out.println("[images] " + String.join("\n         ", images));
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // A view whose left edge lies outside the window is skipped with its children. For
        // example, with a root width of 1920, a view at x=1920 is skipped.
        if (at[0] < 0 || at[0] >= view.getRootView().getWidth()) {
            return;
        }
        // Empty texts are skipped, and newlines are flattened so each window prints on one line.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' ').trim());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
