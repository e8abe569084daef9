package readtv.ghs.tv.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking download of one URL into a file; call it off the main thread.
 */
public class DownloadUtils {

    public interface DownloadListener {
        /**
         * @param progress percent done, only when the server sends a length
         */
        void downloading(int progress);

        void downloaded();

        boolean isCanceled();
    }

    /**
     * @param append add to the end of dest instead of replacing it
     * @throws Exception on a network or file error, or an HTTP error status
     */
    public static void download(String url, File dest, boolean append, DownloadListener listener) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            int total = connection.getContentLength();
            in = connection.getInputStream();
            out = new FileOutputStream(dest, append);
            byte[] buffer = new byte[8192];
            long done = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                // A cancelled download stops here and never reports downloaded().
                if (listener.isCanceled()) {
                    return;
                }
                out.write(buffer, 0, len);
                done += len;
                if (total > 0) {
                    listener.downloading((int) (done * 100 / total));
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
        }
        listener.downloaded();
    }
}
