/*
 * Keeps every setting of the app in one private SharedPreferences file, reached through a shared
 * instance created on first use. Generic get and save pairs for strings, booleans, ints and longs
 * sit beside named accessors for the player choice, the fund, the user id and the channel reward,
 * which call those pairs with fixed keys. Each save opens its own editor and applies it, so the
 * value can be read back at once while the disk write happens in the background.
 */
package readtv.ghs.tv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. The fund is held in hundredths (cents).
 */
public class PreferencesManager {
    public static final int VIDEOPLAYER = 1;

    private static final String PREFS_NAME = "readtv_prefs";
    private static final String KEY_WHICH_PLAYER = "which_player";
    private static final String KEY_FUND = "fund";
    /**
     * The same key DeviceUriUtil.id names, which its getDeviceUser falls back to.
     */
    private static final String KEY_USER_ID = "id";
    private static final String KEY_CHANEL_REWARD = "chanel_reward";

    /**
     * Set once by getInstance and never cleared; no Context is stored, only the preferences object
     * built from the application context.
     */
    private static PreferencesManager instance;
    private SharedPreferences preferences;

    private PreferencesManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static PreferencesManager getInstance() {
        return getInstance(App.getCurrentApp());
    }

    /**
     * The context matters only on the first call; after that every caller gets the same instance,
     * whatever it passes.
     */
    public static PreferencesManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PreferencesManager.class) {
                if (instance == null) {
                    instance = new PreferencesManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 0 means the player is chosen automatically.
     */
    public int getWhichPlayer() {
        return getInt(KEY_WHICH_PLAYER, 0);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    /**
     * A null value removes the key, so later reads get their default.
     */
    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public void saveBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * SharedPreferences throws ClassCastException if the key holds another type, for example a
     * value saved through saveLong.
     */
    public int getInt(String key, int def) {
        return preferences.getInt(key, def);
    }

    public void saveInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long def) {
        return preferences.getLong(key, def);
    }

    public void saveLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * In cents: 1234 means 12.34, and 0 before the first setFund.
     */
    public int getFund() {
        return getInt(KEY_FUND, 0);
    }

    public void setFund(int fund) {
        saveInt(KEY_FUND, fund);
    }

    public String getUserId() {
        return getString(KEY_USER_ID, "");
    }

    public void setUserId(String userId) {
        saveString(KEY_USER_ID, userId);
    }

    public float getChanelReward() {
        return preferences.getFloat(KEY_CHANEL_REWARD, 0f);
    }

    public void setChanelReward(float chanelReward) {
        preferences.edit().putFloat(KEY_CHANEL_REWARD, chanelReward).apply();
    }
}
