package readtv.ghs.tv.http;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.util.Sha1Util;

/**
 * Query parameters for AsyncHttpClient.get. A null value is sent as an empty string.
 */
public class RequestParam {
    private Map<String, String> params = new LinkedHashMap<>();

    public RequestParam addParam(String key, int value) {
        return addParam(key, String.valueOf(value));
    }

    public RequestParam addParam(String key, long value) {
        return addParam(key, String.valueOf(value));
    }

    public RequestParam addParam(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    /**
     * Adds "token": the SHA-1 (lowercase hex) of the other params sorted by key and joined as
     * "k1=v1&k2=v2", followed by GHS_TN and GHS_OKEN. Params added after this are not covered.
     */
    public RequestParam addToken() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
            if (param.getKey().equals("token")) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(param.getKey()).append('=').append(param.getValue());
        }
        builder.append(Constants.Url.GHS_TN).append(Constants.Url.GHS_OKEN);
        params.put("token", Sha1Util.getSha(builder.toString()));
        return this;
    }

    Map<String, String> getParams() {
        return params;
    }
}
