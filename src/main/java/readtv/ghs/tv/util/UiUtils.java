package readtv.ghs.tv.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

public class UiUtils {

    /**
     * Animates the "z" property over 100 ms and copies each value into scaleX/scaleY, as the
     * screens' own scaleAnimRun methods do.
     */
    public static void scaleAnimRun(final View view, float from, float to) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "z", from, to).setDuration(100);
        anim.start();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (float) animation.getAnimatedValue();
                view.setScaleX(cVal);
                view.setScaleY(cVal);
            }
        });
    }
}
