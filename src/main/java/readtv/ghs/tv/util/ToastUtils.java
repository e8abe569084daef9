package readtv.ghs.tv.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import readtv.ghs.tv.App;

/**
 * Safe to call from any thread: the toast is posted to the main looper.
 */
public class ToastUtils {
    public static void showToast(String msg) {
        showToast(App.getCurrentApp(), msg);
    }

    public static void showToast(final Context context, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
