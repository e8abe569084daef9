/*
 * Picks a network node. It fetches a node list from the URI held by UriManageUtil or from a saved
 * preference, then downloads a test file from up to three nodes in parallel. The first download to
 * finish sends its scheme and host, with gone and uip parameters and a speed estimate, to the
 * listener. The constructor starts all of this right away. order and mContext are static, so every
 * instance shares them. With no URI the listener receives ("", 0). A failed fetch or a download
 * that never finishes leads to no callback at all.
 */
package readtv.ghs.tv.util;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.App;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.NetInfo;
import readtv.ghs.tv.model.Node;

/**
 * 网络节点选择类
 */
public class NetNodeHelper {

    /**
     * Node URLs in the order their downloads finished. Only the first entry becomes a result.
     */
    private static ArrayList<String> order = new ArrayList<>();
    private static Context mContext;
    /**
     * Set once, just before the tests are submitted, so each speed is measured from the same
     * start.
     */
    private long lastTime;
    private ExecutorService executorService;

    public NetNodeHelper(OnResultListener listener, Context context) {
        mContext = context;
        getNodeList(listener);
    }

    private void getNodeList(final OnResultListener listener) {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        String uri = UriManageUtil.getLetvRcmd();
        // The saved preference is used only when UriManageUtil has no URI.
        if (StringUtil.isNullOrEmpty(uri)) {
            uri = PreferencesManager.getInstance(mContext).getString(UriManageUtil.letvRcmd, "");
        }
        if (StringUtil.isNullOrEmpty(uri) && listener != null) {
            listener.result("", 0);
        } else {
            client.get(uri, new AsyncHttpClient.CallBack() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onSuccess(String content, Headers headers, Response response) {
                    if (response.isSuccessful()) {
                        // Cleared before new tests start, so an entry from an earlier run cannot
                        // take the first place.
                        order.clear();
                        Gson gson = new Gson();
                        NetInfo netInfo = gson.fromJson(content, NetInfo.class);
                        if (netInfo == null) return;
                        // Each successful response creates a new pool of three threads.
                        executorService = Executors.newFixedThreadPool(3);
                        //只取三个节点测
                        lastTime = System.currentTimeMillis();
                        ArrayList<Node> nodes = netInfo.getNodelist();
                        // At most three nodes are tested, and fewer when the list is shorter.
                        for (int i = 0; i < nodes.size() && i < 3; i++) {
                            // Each task writes to its own cache file, "temp0" to "temp2", so
                            // parallel downloads do not share one file.
                            executorService.execute(new TestSpeed(nodes.get(i).getLocation(), nodes.get(i).getGone(), netInfo.getHost(), "temp" + i, listener));
                        }
                        // The pool runs the tests already given, then lets its threads end.
                        executorService.shutdown();
                    }
                }
            });
        }
    }

    public interface OnResultListener {
        void result(String uri, long speed);
    }

    /**
     * Downloads one node's test URL into the cache directory and, when it is the first to finish,
     * reports it to the listener.
     */
    private class TestSpeed implements Runnable {
        //测试url
        private String url;
        private int gone;
        //作为uip参数上报
        private String host;
        private String fileName;
        private OnResultListener listener;

        public TestSpeed(String url, int gone, String host, String fileName, OnResultListener listener) {
            this.url = url;
            this.gone = gone;
            this.host = host;
            this.fileName = fileName;
            this.listener = listener;
        }

        @Override
        public void run() {

            File mCacheFile = new File(App.getCurrentApp().getCacheDir(), fileName);
            try {
                DownloadUtils.download(url, mCacheFile, false, new DownloadUtils.DownloadListener() {
                    @Override
                    public void downloading(int progress) {
                    }

                    @Override
                    public void downloaded() {
                        // The three downloads finish on pool threads, so adding and counting
                        // must not interleave (or no download, or two, would count as first).
                        boolean first;
                        synchronized (order) {
                            order.add(url);
                            first = order.size() == 1;
                        }
                        if (first) {
                            long nowTime = System.currentTimeMillis();
                            // Integer division by the elapsed milliseconds. For example, 250 ms
                            // gives 500000 / 250 = 2000.
                            long speed = 500000 / (nowTime - lastTime);//按耗时估算速度
                            //截取最先下载完成的节点地址
                            String regex = "^https?:\\/\\/[^\\/]+(?=/)";
                            Pattern pattern = Pattern.compile(regex);
                            Matcher matcher = pattern.matcher(order.get(0));
                            // The pattern is anchored at the start, so it can match at most once
                            // and the listener is called at most once.
                            while (matcher.find()) {
                                if (listener != null)
                                    listener.result(matcher.group() + "&gone=" + gone + "&uip=" + host, speed);
                            }
                        }

                    }

                    @Override
                    public boolean isCanceled() {
                        return false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
