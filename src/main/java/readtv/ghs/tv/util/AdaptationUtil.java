/*
 * Scales a view's width, height and four margins by one factor, in place, for LinearLayout and
 * RelativeLayout params. Params of any other type are left unchanged.
 */
package readtv.ghs.tv.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class AdaptationUtil {

    public static void resizeView(View view, float scale) {
        // A null view is ignored. The params are changed in place and set back on the view, so the
        // view lays itself out again.
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            //根据layout params类型改变
            if (lp instanceof LinearLayout.LayoutParams) {
                view.setLayoutParams(resizeLinearLayoutParams((LinearLayout.LayoutParams) lp, scale));
            } else if (lp instanceof RelativeLayout.LayoutParams) {
                view.setLayoutParams(resizeRelativeLayoutParams((RelativeLayout.LayoutParams) lp, scale));
            }
        }
    }

    public static LinearLayout.LayoutParams resizeLinearLayoutParams(LinearLayout.LayoutParams lp, float scale) {

        // Only positive sizes are scaled, so MATCH_PARENT, WRAP_CONTENT and 0 stay as they are.
        // The compound *= truncates back to int, so 101 * 1.5 = 151.5 becomes 151.
        if (lp.width > 0)
            lp.width *= scale;
        if (lp.height > 0)
            lp.height *= scale;
        // Margins are scaled whatever their sign.
        lp.leftMargin *= scale;
        lp.topMargin *= scale;
        lp.rightMargin *= scale;
        lp.bottomMargin *= scale;
        return lp;
    }

    /**
     * Follows the same rules as the LinearLayout version. Relative positioning rules are not
     * touched.
     */
    public static RelativeLayout.LayoutParams resizeRelativeLayoutParams(RelativeLayout.LayoutParams lp, float scale) {
        if (lp.width > 0)
            lp.width *= scale;
        if (lp.height > 0)
            lp.height *= scale;
        lp.leftMargin *= scale;
        lp.topMargin *= scale;
        lp.rightMargin *= scale;
        lp.bottomMargin *= scale;
        return lp;
    }

}
