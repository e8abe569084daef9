/*
 * Keeps a server-supplied JSON object of string keys to string values in memory and copies most of
 * its entries into preferences. init replaces the whole map from the JSON and then writes the
 * known keys through PreferencesManager. Each getter reads only the in-memory map, so values are
 * null until init succeeds in this process. The key constants serve as both JSON field names and
 * preference keys. Loading the class builds preferencesManager from App.getCurrentApp(), so the
 * application object must exist before any member here is used.
 */
package readtv.ghs.tv.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import readtv.ghs.tv.App;
import readtv.ghs.tv.PreferencesManager;

public class UriManageUtil {

    public static String splashUri = "splash_uri";
    public static String letvRcmd = "letv_recommend";
    public static String channelPlaying = "channel";
    public static String version = "version";
    public static String about = "about_content";
    public static String letvTest = "letv_test_gpc";
    public static String quitPictureUri = "quit_picture_uri";
    public static String logoUri = "logo_uri";
    public static String quitBgUri = "quit_bg_uri";
    public static String loadingBgUri = "loading_bg_uri";
    public static String category = "categories";
    public static String phoneNumber = "phone_number";
    public static String stayReport = "stay_report";

    /**
     * Starts empty, so getters return null rather than throwing before init.
     */
    private static HashMap<String, String> uriMap = new HashMap<String, String>();
    private static PreferencesManager preferencesManager = PreferencesManager.getInstance(App.getCurrentApp());

    public static void init(String content) {
        try {
            Gson gson = new Gson();
            Type dataType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            // Gson returns null for empty input, so uriMap can be null here. saveUri then throws
            // on its first get, and the generic catch below resets the map.
            uriMap = gson.fromJson(content, dataType);
            // Runs only after a successful parse. A failed parse skips it, so preferences keep the
            // values from the last successful init.
            saveUri();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // After any failure the map is empty, so every getter returns null until a later init
            // succeeds.
            uriMap = new HashMap<String, String>();
        } catch (Exception e) {
            e.printStackTrace();
            uriMap = new HashMap<String, String>();
        }
    }

    private static void saveUri() {
        // A key absent from the JSON is passed to saveString as a null value. Twelve keys are
        // written here. stayReport is not among them, so getStayReport reflects only the current
        // in-memory map.
        preferencesManager.saveString(splashUri, uriMap.get(splashUri));
        preferencesManager.saveString(letvRcmd, uriMap.get(letvRcmd));
        preferencesManager.saveString(channelPlaying, uriMap.get(channelPlaying));
        preferencesManager.saveString(version, uriMap.get(version));
        preferencesManager.saveString(about, uriMap.get(about));
        preferencesManager.saveString(letvTest, uriMap.get(letvTest));
        preferencesManager.saveString(quitBgUri, uriMap.get(quitBgUri));
        preferencesManager.saveString(quitPictureUri, uriMap.get(quitPictureUri));
        preferencesManager.saveString(logoUri, uriMap.get(logoUri));
        preferencesManager.saveString(loadingBgUri, uriMap.get(loadingBgUri));
        preferencesManager.saveString(category, uriMap.get(category));
        preferencesManager.saveString(phoneNumber, uriMap.get(phoneNumber));
    }

    public static String getSplashUri() {
        return uriMap.get(splashUri);
    }

    public static String getLetvRcmd() {
        return uriMap.get(letvRcmd);
    }

    public static String getChannelPlaying() {
        return uriMap.get(channelPlaying);
    }

    public static String getVersion() {
        return uriMap.get(version);
    }

    public static String getAbout() {
        return uriMap.get(about);
    }

    public static String getLetvTest() {
        return uriMap.get(letvTest);
    }

    public static String getQuitPictureUri() {
        return uriMap.get(quitPictureUri);
    }

    public static String getLogoUri() {
        return uriMap.get(logoUri);
    }

    public static String getQuitBgUri() {
        return uriMap.get(quitBgUri);
    }

    public static String getLoadingBgUri() {
        return uriMap.get(loadingBgUri);
    }

    public static String getCategory() {
        return uriMap.get(category);
    }

    public static String getPhoneNumber() {
        return uriMap.get(phoneNumber);
    }

    public static String getStayReport() {
        return uriMap.get(stayReport);
    }
}
