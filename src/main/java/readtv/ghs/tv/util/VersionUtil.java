package readtv.ghs.tv.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import readtv.ghs.tv.BuildConfig;

public class VersionUtil {

    public static String getCurrentVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Compares dotted numbers part by part; a missing part counts as 0, so "1.10" is newer than
     * "1.9.2" and "1.9" is not newer than "1.9.0".
     */
    public static boolean isNewVersion(String remote, String current) {
        String[] remoteParts = remote.split("\\.");
        String[] currentParts = current.split("\\.");
        for (int i = 0; i < Math.max(remoteParts.length, currentParts.length); i++) {
            int r = i < remoteParts.length ? toInt(remoteParts[i]) : 0;
            int c = i < currentParts.length ? toInt(currentParts[i]) : 0;
            if (r != c) {
                return r > c;
            }
        }
        return false;
    }

    private static int toInt(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }

    /**
     * A meta-data value from the manifest's application element, or null.
     */
    public static String getAppMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only VariantControl calls this; the update check itself is VersionFragment's. It just logs
     * the running version.
     */
    public static void checkVersion(Context context) {
        LogUtil.i("VersionUtil", context.getPackageName() + " " + getCurrentVersion());
    }
}
