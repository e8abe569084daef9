package readtv.ghs.tv.util;

import java.text.DecimalFormat;

public class StringUtil {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmpty(String str) {
        return isNullOrEmpty(str);
    }

    /**
     * Money already divided by 100, with two decimals: 12.5f gives "12.50".
     */
    public static String float2Str(float money) {
        return new DecimalFormat("0.00").format(money);
    }
}
