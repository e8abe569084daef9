/*
 * Runs the APK update as an AsyncTask. onPreExecute resets the bar on the UI thread.
 * doInBackground streams the file and publishes percents. onProgressUpdate moves the bar.
 * onPostExecute either shows a failure toast, when the result is null, or launches the installer.
 */
package readtv.ghs.tv.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK into the cache folder, showing the progress (0-100) in the bar, then opens
 * the system installer on it through the app's FileProvider.
 */
public class InstallAppTask extends AsyncTask<Void, Integer, File> {
    private Context context;
    private ProgressBar progressBar;
    private String apkUrl;

    public InstallAppTask(Context context, ProgressBar progressBar, String apkUrl) {
        // The application context keeps the task from holding the Activity. Starting an activity
        // from it needs FLAG_ACTIVITY_NEW_TASK, added below.
        this.context = context.getApplicationContext();
        this.progressBar = progressBar;
        this.apkUrl = apkUrl;
    }

    @Override
    protected void onPreExecute() {
        progressBar.setMax(100);
        progressBar.setProgress(0);
    }

    @Override
    protected File doInBackground(Void... voids) {
        // The fixed name and a non-appending stream mean each run overwrites the previous
        // download.
        File apk = new File(context.getCacheDir(), "update.apk");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
            // This is -1 when the server sends no length. No progress is then published, and the
            // bar jumps from 0 to 100 at the end.
            int length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (length > 0) {
                        // The long product avoids int overflow. For example, 5,000,000 of
                        // 20,000,000 bytes gives 25.
                        publishProgress((int) (done * 100 / length));
                    }
                }
            } finally {
                in.close();
                out.close();
                connection.disconnect();
            }
            return apk;
        } catch (IOException e) {
            e.printStackTrace();
            // Null is the failure signal that onPostExecute checks. Only IOException is caught
            // here.
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressBar.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(File apk) {
        if (apk == null) {
            ToastUtils.showToast("下载失败");
            return;
        }
        progressBar.setProgress(100);
        // The authority must match the provider declared in the manifest.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
