/*
 * Clips the layout's children to a rectangle with rounded corners. init reads the corner radius
 * into a static field, so every instance shares the radius set by the most recent construction.
 * dispatchDraw builds a path of four quarter arcs joined by straight edges, clips the canvas to it
 * and then draws the children inside it.
 */
package readtv.ghs.tv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import readtv.ghs.tv.R;
import readtv.ghs.tv.util.LogUtil;

public class RoundCornorLayout extends FrameLayout
{
    private static float CORNER_RADIUS;

    public RoundCornorLayout(Context context)
    {
        super(context);
        init(context);
    }

    public RoundCornorLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public RoundCornorLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        CORNER_RADIUS = context.getResources().getDimension(R.dimen._20);
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        int width = getWidth();
        int height = getHeight();
        Path path = new Path();
        // The path starts on the left edge one radius below the top. Each arcTo then sweeps 90
        // degrees through one corner, going clockwise from the top-left. For example, with a width
        // of 100 and a radius of 20, the top edge runs straight from x 20 to x 80.
        path.moveTo(0f, CORNER_RADIUS);
        RectF rect = new RectF(0f, 0f, CORNER_RADIUS * 2, CORNER_RADIUS * 2);
        path.arcTo(rect, -180f, 90f);
        path.lineTo(width - CORNER_RADIUS, 0f);
        RectF rect1 = new RectF(width - CORNER_RADIUS * 2, 0f, width, CORNER_RADIUS * 2);
        path.arcTo(rect1, -90f, 90f);
        path.lineTo(width, height - CORNER_RADIUS);
        RectF rect2 = new RectF(width - CORNER_RADIUS * 2, height - CORNER_RADIUS * 2, width, height);
        path.arcTo(rect2, 0f, 90f);
        path.lineTo(CORNER_RADIUS, height);
        RectF rect3 = new RectF(0f, height - CORNER_RADIUS * 2, CORNER_RADIUS * 2, height);
        path.arcTo(rect3, 90f, 90f);
        path.close();
        try
        {
            // If clipPath throws on this canvas, the exception is logged and the children are
            // drawn without the rounded clip.
            canvas.clipPath(path);
        } catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.i("RoundCornorLayout", "dispatchDraw clipPath exception");
        }
        // The children are drawn after the clip, so any part outside the rounded path is not
        // painted.
        super.dispatchDraw(canvas);
    }
}
