/*
 * Keeps the statistics upload endpoints as a name-to-URL map parsed from JSON, mirrors each entry
 * into PreferencesManager, and answers lookups from the map first and from stored preferences
 * second. init must run for fresh values. Before it runs, the map is empty, so each getter returns
 * what an earlier run stored, or "" if nothing is stored. A failed parse resets the map to empty
 * instead of keeping older entries, which again sends every getter to preferences. The public key
 * fields serve as both the JSON keys and the preference keys.
 */
package readtv.ghs.tv.url;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import readtv.ghs.tv.PreferencesManager;

public class StatisticsUriUtil {
    /**
     * Starts empty, not null, so getters called before init fall through to preferences instead of
     * throwing.
     */
    private static HashMap<String, String> uriMap = new HashMap<>();
    private static PreferencesManager preferencesManager = PreferencesManager.getInstance();

    /**
     * These keys are public and not final. Reassigning one changes both the JSON entry looked up
     * and the preference key used by saveUri and by the getter.
     */
    public static String answer_log = "answer_log";
    public static String category_ad_hit_log = "category_ad_hit_log";
    public static String category_hit = "category_hit";
    public static String channel_view_log = "channel_view_log";
    public static String error = "error";
    public static String event_ad_hit_log = "event_ad_hit_log";
    public static String lag = "lag";
    public static String online_log = "online_log";
    public static String qr_error = "qr_error";
    public static String shopping_card_hit_log = "shopping_card_hit_log";
    public static String shopping_card_prompt_log = "shopping_card_prompt_log";
    public static String tile_hit_log = "tile_hit_log";
    /**
     * Holds the same string as DeviceUriUtil.vod_view_log, so the saveUri methods of both classes
     * write to the preference key "vod_view_log".
     */
    public static String vod_view_log = "vod_view_log";
    public static String vod = "vod";
    public static String weekly_task_hit_log = "weekly_task_hit_log";

    /**
     * If gson returns null for the input, the first map lookup in saveUri throws
     * NullPointerException, and the generic catch turns it into an empty map. A syntax error is
     * handled the same way, so uriMap is never left null after init.
     */
    public static void init(String json) {
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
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
     *将各统计接口URL保存到本地
     */
    private static void saveUri() {
        // Every key is written whether or not the JSON contained it; an absent entry is passed to
        // saveString as null.
        preferencesManager.saveString(answer_log, uriMap.get(answer_log));
        preferencesManager.saveString(category_ad_hit_log, uriMap.get(category_ad_hit_log));
        preferencesManager.saveString(category_hit, uriMap.get(category_hit));
        preferencesManager.saveString(category_ad_hit_log, uriMap.get(category_ad_hit_log));
        preferencesManager.saveString(channel_view_log, uriMap.get(channel_view_log));
        preferencesManager.saveString(error, uriMap.get(error));
        preferencesManager.saveString(event_ad_hit_log, uriMap.get(event_ad_hit_log));
        preferencesManager.saveString(lag, uriMap.get(lag));
        preferencesManager.saveString(online_log, uriMap.get(online_log));
        preferencesManager.saveString(qr_error, uriMap.get(qr_error));
        preferencesManager.saveString(shopping_card_hit_log, uriMap.get(shopping_card_hit_log));
        preferencesManager.saveString(shopping_card_prompt_log, uriMap.get(shopping_card_prompt_log));
        preferencesManager.saveString(tile_hit_log, uriMap.get(tile_hit_log));
        preferencesManager.saveString(vod_view_log, uriMap.get(vod_view_log));
        preferencesManager.saveString(vod, uriMap.get(vod));
        preferencesManager.saveString(weekly_task_hit_log, uriMap.get(weekly_task_hit_log));
    }


    /**
     * 答题结果上传接口
     */
    public static String getAnswer_log() {
        // Every getter here follows this rule. A non-null map entry is returned as is; otherwise
        // the getter returns the value stored under the same key, with "" as the default. For
        // example, JSON {"answer_log":"a"} gives "a", while JSON {} gives whatever an earlier run
        // stored, or "".
        if (uriMap.get(answer_log) != null) {
            return uriMap.get(answer_log);
        } else {
            return PreferencesManager.getInstance().getString(answer_log, "");
        }
    }

    /**
     * 点击广告上传接口
     */
    public static String getCategory_ad_hit_log() {
        if (uriMap.get(category_ad_hit_log) != null) {
            return uriMap.get(category_ad_hit_log);
        } else {
            return PreferencesManager.getInstance().getString(category_ad_hit_log, "");
        }
    }

    /**
     * 分类点击上传接口URL
     */
    public static String getCategory_hit() {
        if (uriMap.get(category_hit) != null) {
            return uriMap.get(category_hit);
        } else {
            return PreferencesManager.getInstance().getString(category_hit, "");
        }
    }

    /**
     * 频道观看日志上传接口
     */
    public static String getChannel_view_log() {
        if (uriMap.get(channel_view_log) != null) {
            return uriMap.get(channel_view_log);
        } else {
            return PreferencesManager.getInstance().getString(channel_view_log, "");
        }
    }

    /**
     *错误统计接口
     */
    public static String getError() {
        if (uriMap.get(error) != null) {
            return uriMap.get(error);
        } else {
            return PreferencesManager.getInstance().getString(error, "");
        }
    }

    /**
     * 事件广告点击上传接口
     */
    public static String getEvent_ad_hit_log() {
        if (uriMap.get(event_ad_hit_log) != null) {
            return uriMap.get(event_ad_hit_log);
        } else {
            return PreferencesManager.getInstance().getString(event_ad_hit_log, "");
        }
    }

    /**
     * 卡顿上传接口
     */
    public static String getLag() {
        if (uriMap.get(lag) != null) {
            return uriMap.get(lag);
        } else {
            return PreferencesManager.getInstance().getString(lag, "");
        }
    }

    /**
     * 在线日志
     */
    public static String getOnline_log() {
        if (uriMap.get(online_log) != null) {
            return uriMap.get(online_log);
        } else {
            return PreferencesManager.getInstance().getString(online_log, "");
        }
    }

    /**
     * 二维码错误上传接口
     */
    public static String getQr_error() {
        if (uriMap.get(qr_error) != null) {
            return uriMap.get(qr_error);
        } else {
            return PreferencesManager.getInstance().getString(qr_error, "");
        }
    }

    /**
     * 购物卡用户点击上传接口
     */
    public static String getShopping_card_hit_log() {
        if (uriMap
                .get(shopping_card_hit_log) != null) {
            return uriMap
                    .get(shopping_card_hit_log);
        } else {
            return PreferencesManager
                    .getInstance().getString(shopping_card_hit_log, "");
        }
    }

    /**
     * 购物卡日志提示上传接口
     */
    public static String getShopping_card_prompt_log() {
        if (uriMap.get(shopping_card_prompt_log) != null) {
            return uriMap
                    .get(shopping_card_prompt_log);
        } else {
            return PreferencesManager
                    .getInstance().getString(shopping_card_prompt_log, "");
        }
    }

    /**
     * 磁贴点击上传接口
     */
    public static String getTile_hit_log() {
        if (uriMap.get(tile_hit_log) != null) {
            return uriMap.get(tile_hit_log);
        } else {
            return PreferencesManager
                    .getInstance().getString(tile_hit_log, "");
        }
    }

    /**
     * 点播观看日志上传接口
     */
    public static String getVod_view_log() {
        // vod_view_log and vod (used by the next getter) are separate keys. A JSON object with
        // only "vod" gives this getter no map entry and sends it to preferences.
        if (uriMap.get(vod_view_log) != null) {
            return uriMap.get(vod_view_log);
        } else {
            return PreferencesManager
                    .getInstance().getString(vod_view_log, "");
        }
    }

    /**
     * 点播日志上传接口
     */
    public static String getVod() {
        if (uriMap.get(vod) != null) {
            return uriMap.get(vod);
        } else {
            return PreferencesManager
                    .getInstance().getString(vod, "");
        }
    }


    /**
     * 周任务上传接口
     */
    public static String getWeekly_task_hit_log() {
        // Follows the same map-then-preferences rule as the other getters, keyed by
        // weekly_task_hit_log.
        if (uriMap.get(weekly_task_hit_log) != null) {
            return uriMap.get(weekly_task_hit_log);
        } else {
            return PreferencesManager
                    .getInstance().getString(weekly_task_hit_log, "");
        }
    }
}
