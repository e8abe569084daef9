/*
 * Holds configuration and content endpoints parsed from a JSON object of string values, persists
 * each one through PreferencesManager, and serves them from memory only. init replaces the whole
 * map, and any failure leaves the map empty. Unlike DeviceUriUtil and StatisticsUriUtil, these
 * getters never consult preferences. Before init, after a failed init, or for a key the JSON
 * lacked, they return null even if an earlier run stored a value. The stored copies are written,
 * but no method here reads them.
 */
package readtv.ghs.tv.url;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import readtv.ghs.tv.PreferencesManager;

public class VariantUriUtil {

    /**
     * Most keys match their field names, but faq and agreement map to "faq_content" and
     * "user_agreement_content"; those strings are what the JSON and the preferences use.
     */
    public static String channel_view_rule = "channel_view_rule";
    public static String draw_video_rule = "draw_video_rule";
    public static String red_pack_rule = "red_pack_rule";
    public static String shopping_card_rule = "shopping_card_rule";
    public static String sign_in_reward_rule = "sign_in_reward_rule";
    public static String tiles = "tiles";
    public static String announcements = "announcements";
    public static String weekly_tasks = "weekly_tasks";
    public static String phone_number = "phone_number";
    public static String splash_uri = "splash_uri";
    public static String quit_background_uri = "quit_background_uri";
    public static String max_daily_draw_times = "max_daily_draw_times";
    public static String devices = "devices";
    public static String shopping_card_info = "shopping_card_info";
    public static String about_content = "about_content";
    public static String loading_bg_uri = "loading_bg_uri";
    public static String quit_bg_uri = "quit_bg_uri";
    /**
     * The key fields are public and non-final, so reassigning one redirects both the lookup and
     * the persistence.
     */
    public static String faq = "faq_content";
    public static String questions = "questions";
    public static String categories = "categories";
    public static String agreement = "user_agreement_content";
    public static String version = "version";
    public static String mobile_data_rule="mobile_data_rule";
    public static String mobile_data="mobile_data";
    /**
     * Holds the same string as VideoUriUtil.video, so both saveUri methods write to the single
     * preference key "video".
     */
    public static String video = "video";


    /**
     * Non-null from class load and after every init, so the getters can call get without a null
     * check.
     */
    private static HashMap<String, String> uriMap = new HashMap<>();
    private static PreferencesManager preferencesManager = PreferencesManager.getInstance();

    /**
     * As in the other holders, a null parse result makes saveUri throw NullPointerException. The
     * generic catch handles it and leaves an empty map.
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
     *将各配置接口URL保存到本地
     */
    private static void saveUri() {
        // Each key is written even when the JSON lacks it, in which case null is passed to
        // saveString.
        preferencesManager.saveString(channel_view_rule, uriMap.get(channel_view_rule));
        preferencesManager.saveString(draw_video_rule, uriMap.get(draw_video_rule));
        preferencesManager.saveString(red_pack_rule, uriMap.get(red_pack_rule));
        preferencesManager.saveString(shopping_card_rule, uriMap.get(shopping_card_rule));
        preferencesManager.saveString(sign_in_reward_rule, uriMap.get(sign_in_reward_rule));
        preferencesManager.saveString(tiles, uriMap.get(tiles));
        preferencesManager.saveString(announcements, uriMap.get(announcements));
        preferencesManager.saveString(weekly_tasks, uriMap.get(weekly_tasks));
        preferencesManager.saveString(phone_number, uriMap.get(phone_number));
        preferencesManager.saveString(splash_uri, uriMap.get(splash_uri));
        preferencesManager.saveString(quit_background_uri, uriMap.get(quit_background_uri));
        preferencesManager.saveString(max_daily_draw_times, uriMap.get(max_daily_draw_times));
        preferencesManager.saveString(devices, uriMap.get(devices));
        preferencesManager.saveString(shopping_card_info, uriMap.get(shopping_card_info));
        preferencesManager.saveString(about_content, uriMap.get(about_content));
        preferencesManager.saveString(loading_bg_uri, uriMap.get(loading_bg_uri));
        preferencesManager.saveString(quit_bg_uri, uriMap.get(quit_bg_uri));
        preferencesManager.saveString(faq, uriMap.get(faq));
        preferencesManager.saveString(categories, uriMap.get(categories));
        preferencesManager.saveString(questions, uriMap.get(questions));
        preferencesManager.saveString(agreement, uriMap.get(agreement));
        preferencesManager.saveString(version, uriMap.get(version));
        preferencesManager.saveString(mobile_data_rule, uriMap.get(mobile_data_rule));
        preferencesManager.saveString(mobile_data, uriMap.get(mobile_data));
        preferencesManager.saveString(video, uriMap.get(video));
    }

    /**
     * 频道观看规则查询
     */
    public static String getChannel_view_rule() {
        // A plain map lookup that returns null when init has not run, has failed, or the JSON had
        // no such key; the getters below behave the same way.
        return uriMap.get(channel_view_rule);
    }

    /**
     * 抽奖配置规则查询
     */
    public static String getDraw_video_rule() {
        return uriMap.get(draw_video_rule);
    }

    /**
     * 红包配置规则查询接口
     */
    public static String getRed_pack_rule() {
        return uriMap.get(red_pack_rule);
    }

    /**
     * 购物卡配置规则查询接口
     */
    public static String getShopping_card_rule() {
        return uriMap.get(shopping_card_rule);
    }

    /**
     * 签到配置规则查询接口
     */
    public static String getSign_in_reward_rule() {
        return uriMap.get(sign_in_reward_rule);
    }

    /**
     * 系统电话号码查询接口URL
     */
    public static String getPhone_number() {
        return uriMap.get(phone_number);
    }

    /**
     * 开机图片查询接口URL
     */
    public static String getSplash_uri() {
        return uriMap.get(splash_uri);
    }

    /**
     * 退出界面背景查询接口URL
     */
    public static String getQuit_background_uri() {
        return uriMap.get(quit_background_uri);
    }

    /**
     * 磁贴查询接口URL
     */
    public static String getTiles() {
        return uriMap.get(tiles);
    }

    /**
     * 每周任务查询接口URL
     */
    public static String getWeekly_task() {
        // Reads the plural key weekly_tasks, although the method name is singular.
        return uriMap.get(weekly_tasks);
    }

    /**
     * 系统公告查询接口URL
     */
    public static String getAnnouncement() {
        // Reads the plural key announcements.
        return uriMap.get(announcements);
    }

    /**
     * 每日最大抽奖次数查询接口
     */
    public static String getMax_daily_draw_times() {
        return uriMap.get(max_daily_draw_times);
    }

    /**
     * 设备查询接口
     */
    public static String getDevices() {
        return uriMap.get(devices);
    }

    /**
     * 购物卡信息查询接口
     */
    public static String getShopping_card_info() {
        return uriMap.get(shopping_card_info);
    }

    /**
     * about静态资源URL
     */
    public static String getAbout_content() {
        return uriMap.get(about_content);
    }


    /**
     * 加载页背景资源URL
     */
    public static String getLoading_bg_uri() {
        return uriMap.get(loading_bg_uri);
    }

    /**
     * 退出界面背景资源URL
     */
    public static String getQuit_bg_uri() {
        return uriMap.get(quit_bg_uri);
    }

    /**
     * faq静态资源URL
     */
    public static String getFaq() {
        // Looks up "faq_content", the value held in faq.
        return uriMap.get(faq);
    }

    /**
     * 系统问题查询接口URL
     */
    public static String getQuestions() {
        return uriMap.get(questions);
    }


    /**
     * 获取分类查询接口URL
     */
    public static String getCategories() {
        return uriMap.get(categories);
    }

    /**
     * 用户协议URL
     */
    public static String getAgreement() {
        // Looks up "user_agreement_content", the value held in agreement.
        return uriMap.get(agreement);
    }

    /**
     *版本查询URL
     */
    public static String getVersion() {
        return uriMap.get(version);
    }

    /**
     *蜂窝网络规则查询接口
     */
    public static String getMobile_data_rule() {
        return uriMap.get(mobile_data_rule);
    }

    /**
     *蜂窝网络流量查询接口URL
     */
    public static String getMobile_data() {
        return uriMap.get(mobile_data);
    }


    /**
     * Uses the same map-only lookup for "video", a key name shared with VideoUriUtil.
     */
    public static String getVideo() {
        return uriMap.get(video);
    }
}
