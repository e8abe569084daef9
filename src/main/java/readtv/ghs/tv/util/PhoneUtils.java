package readtv.ghs.tv.util;

public class PhoneUtils {

    /**
     * Mainland mobile numbers: 11 digits starting 13 to 19.
     */
    public static boolean isMobileNO(String mobiles) {
        return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
    }
}
