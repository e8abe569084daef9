/*
 * Subclass with its own instance, created on first use, which owns an OkHttpClient separate from
 * AsyncHttpClient's, so the two getInstance methods return different objects.
 */
package readtv.ghs.tv.http;

/**
 * The same client, kept apart for the statistics URLs.
 */
public class StatisticsHttpClient extends AsyncHttpClient {
    private static StatisticsHttpClient instance;

    private StatisticsHttpClient() {
    }

    public static StatisticsHttpClient getInstance() {
        if (instance == null) {
            synchronized (StatisticsHttpClient.class) {
                if (instance == null) {
                    instance = new StatisticsHttpClient();
                }
            }
        }
        return instance;
    }
}
