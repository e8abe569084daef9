/*
 * Tests AsyncHttpClient end to end against a local HttpServer that echoes each request as "METHOD
 * rawQuery body". Each request gets its own Answer, which records the callback's result and the
 * thread it ran on. await then waits until every Answer is done. The tests check that successes,
 * HTTP errors and transport failures all arrive on the main looper's thread. The last test instead
 * calls the real QR backend to check that a signed parameter set is accepted and that an altered
 * one is refused.
 */
package readtv.ghs.tv.http;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.App;
import readtv.ghs.tv.Constants;
import readtv.ghs.tv.util.Device;
import readtv.ghs.tv.util.VersionUtil;
import readtv.ghs.tv.variant.Variant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static readtv.ghs.tv.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpClientTest {
    private HttpServer server;
    private String base;

    /** Records one answer and the thread it arrived on. */
    private static class Answer implements AsyncHttpClient.CallBack {
        /**
         * Written last in both callbacks, so once a waiting thread reads done as true, the
         * volatile write and read make the earlier plain field writes visible to it.
         */
        volatile boolean done;
        Thread thread;
        String content;
        Response response;
        IOException failure;

        /**
         * Sets only failure and leaves response null, which the failure test asserts.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            failure = e;
            thread = Thread.currentThread();
            done = true;
        }

        @Override
        public void onSuccess(String content, Headers headers, Response response) {
            this.content = content;
            this.response = response;
            thread = Thread.currentThread();
            done = true;
        }
    }

    @Before
    public void startServer() throws IOException {
        // Answers "METHOD rawQuery body"; /missing answers 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                for (int b; (b = in.read()) >= 0; ) {
                    body.write(b);
                }
            }
            // getRawQuery is null when the URL has no query, so a plain GET echoes "GET null "
            // with a trailing space for the empty body.
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            // The status is chosen by path only; /missing still sends the echo body, so a 404
            // carries content as well.
            exchange.sendResponseHeaders(missing ? 404 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once; it is bound fresh for every test.
        server.stop(0);
    }

    /**
     * Passes waitFor a condition that is true only when every given Answer has its done flag set,
     * so one slow answer keeps the wait going.
     */
    private static void await(Answer... answers) {
        waitFor("answers", () -> {
            for (Answer answer : answers) {
                if (!answer.done) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void everyHttpAnswerReachesOnSuccessOnTheMainLooper() {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        Answer plain = new Answer();
        Answer missing = new Answer();
        Answer query = new Answer();
        Answer posted = new Answer();
        client.get(base + "/echo", plain);
        client.get(base + "/missing", missing);
        client.get(base + "/echo", new RequestParam().addParam("a", "x y&z").addParam("n", (String) null)
                .addParam("i", 3), query);
        client.post(base + "/echo", new FormBody.Builder().add("k", "v").build(), posted);
        await(plain, missing, query, posted);

        Thread main = Looper.getMainLooper().getThread();
        for (Answer answer : new Answer[]{plain, missing, query, posted}) {
            assertSame(main, answer.thread);
            assertNull(answer.failure);
        }
        assertEquals("GET null ", plain.content);
        // A 404 is expected through onSuccess, not onFailure, with the echoed content.
        assertEquals(404, missing.response.code());
        assertEquals("GET null ", missing.content);
        assertEquals("GET a=x%20y%26z&n=&i=3 ", query.content);
        assertEquals("POST null k=v", posted.content);
    }

    @Test
    public void anEmptyUrlAndAnUnreachableServerReachOnFailureOnTheMainLooper() throws IOException {
        // Binding port 0 and closing the socket at once yields a port with no listener, so a
        // connect to it is refused.
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            deadPort = socket.getLocalPort();
        }
        Answer empty = new Answer();
        Answer unreachable = new Answer();
        // An empty URL is expected to fail through onFailure with no response, like a refused
        // connection.
        AsyncHttpClient.getInstance().get("", empty);
        StatisticsHttpClient.getInstance().get("http://127.0.0.1:" + deadPort + "/", unreachable);
        await(empty, unreachable);

        Thread main = Looper.getMainLooper().getThread();
        for (Answer answer : new Answer[]{empty, unreachable}) {
            assertNotNull(answer.failure);
            assertNull(answer.response);
            assertSame(main, answer.thread);
        }
    }

    @Test
    public void theBackendAcceptsTheTokenAndRefusesATamperedParam() {
        // The QR poll's params, as QrActivityPushUtil sends them.
        RequestParam params = new RequestParam().addParam("m", "loop")
                .addParam("keyword", VersionUtil.getAppMetaData(App.getCurrentApp(), "UMENG_CHANNEL"))
                .addParam("appid", Constants.WEIXIN_APP_ID)
                .addParam("time", System.currentTimeMillis())
                .addParam("device_type", Variant.getInstance().getDeviceModel())
                .addParam("device_sn", Device.getUniqueIdentifier(App.getCurrentApp())).addToken();
        Answer accepted = new Answer();
        AsyncHttpClient.getInstance().get(Constants.Url.QR_URL, params, accepted);
        await(accepted);
        // The answer body is the assertion message, so a failure shows the backend's reason.
        assertEquals(accepted.content, 200, accepted.response.code());

        Answer tampered = new Answer();
        // Adds device_sn again to the params after the token was added; the backend is expected to
        // answer 403.
        AsyncHttpClient.getInstance().get(Constants.Url.QR_URL, params.addParam("device_sn", "another"), tampered);
        await(tampered);
        assertEquals(tampered.content, 403, tampered.response.code());
    }
}
