/*
 * Converts between pixels and dp using Constants.density, and between pixels and sp using
 * Constants.fontScale. Each conversion rounds by adding 0.5 before the int cast.
 */
package readtv.ghs.tv.util;

import android.content.Context;

import readtv.ghs.tv.Constants;

/**
 * 相对和绝对大小转换工具类
 */
public class DensityUtil {

    /**
     * For example, density 1.5 and 3 dp give 4.5 + 0.5 = 5. For negative input the cast truncates
     * toward zero, so -3 dp gives -4.
     */
    public static int dip2px(Context context, float dpValue) {
        int px;
        try {
            px = (int) (Constants.density * dpValue + 0.5f);
        } catch (Exception e) {
            px = (int) dpValue;
            e.printStackTrace();
        }
        return px;
    }

    /**
     * Float division by a density of 0 gives infinity rather than throwing. The cast then returns
     * Integer.MAX_VALUE, and the catch is not reached.
     */
    public static int px2dip(Context context, float pxValue) {
        int dip;
        try {
            dip = (int) (pxValue / Constants.density + 0.5f);
        } catch (Exception e) {
            dip = (int) pxValue;
            e.printStackTrace();
        }
        return dip;
    }

    /**
     * Same computation and fallback as the version that takes a Context.
     */
    public static int dip2px(float dpValue) {
        int px;
        try {
            px = (int) (Constants.density * dpValue + 0.5f);
        } catch (Exception e) {
            px = (int) dpValue;
            e.printStackTrace();
        }
        return px;
    }

    public static int px2dip(float pxValue) {
        int dip;
        try {
            dip = (int) (pxValue / Constants.density + 0.5f);
        } catch (Exception e) {
            dip = (int) pxValue;
            e.printStackTrace();
        }
        return dip;
    }

    /**
     * Has no fallback, unlike the density methods. For example, fontScale 2.0 and 45 px give 22.5
     * + 0.5 = 23.
     */
    public static int px2sp(float pxValue) {
        return (int) (pxValue / Constants.fontScale + 0.5f);
    }

    public static int sp2px(float spValue) {
        return (int) (spValue * Constants.fontScale + 0.5f);
    }
}
