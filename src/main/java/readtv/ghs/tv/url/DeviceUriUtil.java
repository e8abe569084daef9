/*
 * Parses a device description from JSON into a DeviceInfo held in a static field, persists the
 * device id, fund and each log endpoint URL through PreferencesManager, and serves those values
 * back. Callers should run init before the getters. Until then, or while init has produced no
 * DeviceInfo, every getter falls back to what PreferencesManager holds, so values from an earlier
 * run stay available. Once deviceInfo is set, the URL getters read only from it, even where its
 * field is null. Each public constant is also the preference key for the matching value.
 */
package readtv.ghs.tv.url;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.model.DeviceInfo;

/**
 * 设备统计分析URL
 */

public class DeviceUriUtil {
    /**
     * Last DeviceInfo assigned by init. It is null until a parse succeeds, and every getter tests
     * it to choose between memory and preferences.
     */
    private static DeviceInfo deviceInfo;
    private static PreferencesManager preferencesManager= PreferencesManager.getInstance();

    /**
     * Preference keys: saveUri stores each URL under its key, and the getter with the same name
     * reads it back from there.
     */
    public static final String device_answer_log ="device_answer_log";
    public static final String device_channel_view_log ="device_channel_view_log";
    public static final String draw_video_log ="draw_video_log";
    public static final String device_fund_change_log ="device_fund_change_log";
    public static final String device_red_packet_log ="device_red_packet_log";
    public static final String device_shopping_card ="device_shopping_card";
    public static final String sign_in_log ="sign_in_log";
    public static final String weekly_task_log ="weekly_task_log";
    public static final String vod_view_log ="vod_view_log";
    public static final String weekly_stats ="weekly_stats";
    public static final String davice_mobile_data ="davice_mobile_data";
    public static final String device = "device";
    /**
     * Key read by getDeviceUser when no device is held in memory.
     */
    public static final String id = "id";

    /**
     * The assignment comes before saveUri. If saveUri throws, for example a NullPointerException
     * when the parsed object has no device or stats, deviceInfo keeps the new object but nothing
     * from the failing step onward is persisted. A JsonSyntaxException stops before the assignment
     * and leaves the previous deviceInfo in place.
     */
    public static void init(String json) {
        try {
            Gson gson = new Gson();
            Type type =  new TypeToken<DeviceInfo>() {}.getType();
            deviceInfo = gson.fromJson(json, type);
            saveUri();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     *将设备信息与各接口URL保存到本地
     */
    private static void saveUri() {
        // Device-derived values are written first, so a missing device or stats stops here before
        // any URL is saved. The id is stored as a decimal string; for example, 42 becomes "42".
        preferencesManager.setUserId(deviceInfo.getDevice().getId()+"");
        preferencesManager.setFund(deviceInfo.getDevice().getStats().getFund());
        preferencesManager.saveString(device_answer_log,deviceInfo.getDevice_answer_log());
        preferencesManager.saveString(device_channel_view_log,deviceInfo.getDevice_channel_view_log());
        preferencesManager.saveString(draw_video_log,deviceInfo.getDraw_video_log());
        preferencesManager.saveString(device_fund_change_log,deviceInfo.getDevice_fund_change_log());
        preferencesManager.saveString(device_red_packet_log,deviceInfo.getDevice_red_packet_log());
        preferencesManager.saveString(device_shopping_card,deviceInfo.getDevice_shopping_card());
        preferencesManager.saveString(sign_in_log,deviceInfo.getSign_in_log());
        preferencesManager.saveString(weekly_task_log,deviceInfo.getWeekly_task_log());
        preferencesManager.saveString(vod_view_log,deviceInfo.getVod_view_log());
        preferencesManager.saveString(weekly_stats,deviceInfo.getWeekly_stats());
        preferencesManager.saveString(davice_mobile_data,deviceInfo.getDavice_mobile_data());
    }



    /**
     * 获取资产，无设备信息时取本地缓存
     */
    public static int getFund(){
        // Every link of the chain is checked, so a DeviceInfo without a device or stats falls back
        // to the stored fund instead of throwing.
        if(deviceInfo != null && deviceInfo.getDevice()!=null && deviceInfo.getDevice().getStats()!=null){
            return deviceInfo.getDevice().getStats().getFund();
        }else{
            return PreferencesManager.getInstance().getFund();
        }
    }

    /**
     * 答题日志接口URL
     */
    public static String getDevice_answer_log(){
        // This pattern is shared by every URL getter below. The in-memory value wins whenever
        // deviceInfo exists, even if that value is null. The string stored under the same key, or
        // "" if none is stored, is used only when there is no deviceInfo.
        if(deviceInfo!=null){
            return deviceInfo.getDevice_answer_log();
        }else{
            return PreferencesManager.getInstance().getString(device_answer_log,"");
        }

    }
    /**
     * 频道浏览日志统计接口URL
     */
    public static String getDevice_channel_view_log(){
        if(deviceInfo!=null){
            return deviceInfo.getDevice_channel_view_log();
        }else{
            return PreferencesManager.getInstance().getString(device_channel_view_log,"");
        }
    }

    /**
     * 抽奖视频日志接口URL
     */
    public static String getDraw_video_log(){
        if(deviceInfo!=null){
            return deviceInfo.getDraw_video_log();
        }else{
            return PreferencesManager.getInstance().getString(draw_video_log,"");
        }
    }
    /**
     * 资产变动日志接口URL
     */
    public static String getDevice_fund_change_log(){
        if(deviceInfo!=null){
            return deviceInfo.getDevice_fund_change_log();
        }else{
            return PreferencesManager.getInstance().getString(device_fund_change_log,"");
        }
    }

    /**
     * 红包日志接口URL
     */
    public static String getDevice_red_packet_log(){
        if(deviceInfo!=null){
            return deviceInfo.getDevice_red_packet_log();
        }else{
            return PreferencesManager.getInstance().getString(device_red_packet_log,"");
        }
    }

    /**
     * 购物卡接口URL
     */
    public static String getDevice_shopping_card(){
        if(deviceInfo!=null){
            return deviceInfo.getDevice_shopping_card();
        }else{
            return PreferencesManager.getInstance().getString(device_shopping_card,"");
        }
    }


    /**
     * 签到接口URL
     */
    public static String getSign_in_log(){
        if(deviceInfo!=null){
            return deviceInfo.getSign_in_log();
        }else{
            return PreferencesManager.getInstance().getString(sign_in_log,"");
        }

    }

    /**
     * 点播观看日志接口URL
     */
    public static String getVod_view_log(){
        if(deviceInfo!=null){
            return deviceInfo.getVod_view_log();
        }else{
            return PreferencesManager.getInstance().getString(vod_view_log,"");
        }
    }

    /**
     * 每周任务日志接口URL
     */
    public static String getWeekly_task_log(){
        if(deviceInfo!=null){
            return deviceInfo.getWeekly_task_log();
        }else{
            return PreferencesManager.getInstance().getString(weekly_task_log,"");
        }
    }

    /**
     * 每周统计接口URL
     */
    public static String getWeekly_stats(){
        if(deviceInfo!=null){
            return deviceInfo.getWeekly_stats();
        }else{
            return PreferencesManager.getInstance().getString(weekly_stats,"");
        }
    }

    /**
     * 设备用户ID
     */
    public static String getDeviceUser(){
        // Unlike the URL getters, this also requires a device. For example, id 7 yields "7";
        // otherwise it returns the string stored under the "id" key, or "".
        if(deviceInfo != null && deviceInfo.getDevice()!=null){
            return deviceInfo.getDevice().getId()+"";
        }else{
            return PreferencesManager.getInstance().getString(id,"");
        }
    }

    /**
     * 设备移动数据接口URL
     */
    public static String getDavice_mobile_data(){
        // Follows the same memory-then-preferences rule, keyed by davice_mobile_data.
        if(deviceInfo!=null){
            return deviceInfo.getDavice_mobile_data();
        }else{
            return PreferencesManager.getInstance().getString(davice_mobile_data,"");
        }
    }
}
