/*
 * Parses a JSON map holding the channel and video endpoints, persists both through
 * PreferencesManager and reads them back from memory. getVideo also cuts its value off at the
 * first "{". Both getters return null until init supplies the entries, and a failed init leaves an
 * empty map.
 */
package readtv.ghs.tv.url;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import readtv.ghs.tv.PreferencesManager;

/**
 * 视频播放URL
 */
public class VideoUriUtil {
    public static String channel = "channel";
    public static String video = "video";


    private static HashMap<String, String> uriMap = new HashMap<>();
    private static PreferencesManager preferencesManager = PreferencesManager.getInstance();

    /**
     * Either kind of failure, including a NullPointerException from saveUri on a null parse,
     * resets uriMap to an empty map.
     */
    public static void init(String json) {
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, String>>() {}.getType();
            uriMap = gson.fromJson(json, type);
            saveUri();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            uriMap = new HashMap<>();
        } catch (Exception e) {
            e.printStackTrace();
            uriMap = new HashMap<>();
        }
    }

    /*
     *将视频接口URL保存到本地
     */
    private static void saveUri() {
        preferencesManager.saveString(channel, uriMap.get(channel));
        preferencesManager.saveString(video, uriMap.get(video));
    }

    /**
     * 取得频道URL
     */
    public static String getChannel() {
        // Returned exactly as stored, without the "{" trimming that getVideo applies.
        return uriMap.get(channel);
    }
    /**
     * 取得视频URL，去掉从“{”开始的模板部分
     */
    public static String getVideo() {
        // Null, as getChannel, until init has supplied a video entry. For example, "path/{id}"
        // gives index 5 and returns "path/"; a value without "{" is returned whole.
        String videoUri = uriMap.get(video);
        int templateStart = videoUri == null ? -1 : videoUri.indexOf("{");
        return templateStart >= 0 ? videoUri.substring(0, templateStart) : videoUri;
    }
}
