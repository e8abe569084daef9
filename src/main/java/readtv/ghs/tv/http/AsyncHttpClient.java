/*
 * get and post turn the URL string into an HttpUrl through parse and hand it to send. send builds
 * the request, enqueues it on OkHttp's worker threads and re-posts each outcome through a Handler
 * on the main Looper. The instance is created on first use; the constructor is protected so
 * StatisticsHttpClient can own a second instance with its own OkHttpClient.
 */
package readtv.ghs.tv.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Both callbacks run on the main thread. onSuccess gets every HTTP answer, 2xx or not, with the
 * body already read; onFailure gets I/O errors and URLs that are null, empty or not http(s).
 */
public class AsyncHttpClient {
    private static AsyncHttpClient instance;
    private OkHttpClient okHttpClient;

    public interface CallBack {
        void onFailure(Call call, IOException e);

        void onSuccess(String content, Headers headers, Response response);
    }

    protected AsyncHttpClient() {
        okHttpClient = new OkHttpClient();
    }

    public static AsyncHttpClient getInstance() {
        if (instance == null) {
            synchronized (AsyncHttpClient.class) {
                if (instance == null) {
                    instance = new AsyncHttpClient();
                }
            }
        }
        return instance;
    }

    public void get(String url, CallBack callBack) {
        send(parse(url), null, callBack);
    }

    /**
     * The params go into the query string.
     */
    public void get(String url, RequestParam params, CallBack callBack) {
        HttpUrl httpUrl = parse(url);
        if (httpUrl != null) {
            HttpUrl.Builder builder = httpUrl.newBuilder();
            for (Map.Entry<String, String> param : params.getParams().entrySet()) {
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
            httpUrl = builder.build();
        }
        send(httpUrl, null, callBack);
    }

    public void post(String url, RequestBody requestBody, CallBack callBack) {
        send(parse(url), requestBody, callBack);
    }

    private static HttpUrl parse(String url) {
        return url == null ? null : HttpUrl.parse(url);
    }

    /**
     * A null body makes a GET, any other a POST.
     */
    private void send(HttpUrl url, RequestBody requestBody, final CallBack callBack) {
        // An unparsable URL never reaches OkHttp, but the failure is still posted, so it arrives
        // after get or post has returned, never during the call.
        if (url == null) {
            postFailure(null, new IOException("invalid url"), callBack);
            return;
        }
        Request.Builder builder = new Request.Builder().url(url);
        if (requestBody != null) {
            builder.post(requestBody);
        }
        okHttpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(call, e, callBack);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                final String content;
                try {
                    // string() reads the whole body and closes it, so callbacks must use content
                    // rather than reading response.body() again.
                    content = response.body().string();
                } catch (IOException e) {
                    postFailure(call, e, callBack);
                    return;
                }
                // Binding the Handler to the main Looper lets it be created on the OkHttp thread,
                // which has no Looper of its own.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onSuccess(content, response.headers(), response);
                    }
                });
            }
        });
    }

    private void postFailure(final Call call, final IOException e, final CallBack callBack) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(call, e);
            }
        });
    }
}
