/*
 * Draws a stretched frame bitmap around the view's content while the view holds focus, and can
 * grow the view slightly at the same time. On focus gain, onFocusChanged decodes a bitmap chosen
 * by type into bg and may start the scale animation. onDraw then stretches bg into the rectangle
 * initRect computes for the same type. On focus loss bg is set to null, so nothing is drawn. type
 * is read only when focus arrives and at each draw, so setType should be called before the view
 * can be focused.
 */
package readtv.ghs.tv.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.io.InputStream;

import readtv.ghs.tv.R;

/**
 * 控件描述
 * 焦点边框
 */
public class FocusCardView extends FrameLayout
{

    /**
     * 长宽度，根据type来判断
     */
    private int type;
    /**
     * 焦点资源
     */
    private Bitmap bg;
    /**
     * 是否需要放大
     */
    private boolean scale = true;
    /**
     * 内边距
     */
    private int padding = (int)getResources().getDimension(R.dimen._10);

    public FocusCardView(Context context)
    {
        this(context, null);
    }

    public FocusCardView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here, so the transparent background and the padding apply however the
     * view is built.
     */
    public FocusCardView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Giving the ViewGroup a background, even a transparent one, makes it run onDraw; without
        // one the frame bitmap would never be drawn.
        this.setBackgroundColor(Color.TRANSPARENT);
        // onDraw runs before the children are drawn, so the frame lies beneath them; this inset on
        // each side leaves a band where the frame can show.
        this.setPadding(padding, padding, padding, padding);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // bg is non-null only between a focus gain and the next loss, and only when the type
        // matched a case and decoding succeeded.
        if (bg != null)
        {
            Rect rect = initRect();
            canvas.drawBitmap(bg, null, rect, null);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        if (gainFocus)
        {
            // A type outside 0 to 8 matches no case, so bg stays null, as the last focus loss left
            // it, and no frame is drawn.
            switch (type)
            {
                case 0://小条目竖图
                case 2://小条目横图
                    bg = readBitmap(getContext(), R.drawable.focus_card_bg_default);
                    break;
                case 1://长条目横图
                case 3://长条目竖图
                    bg = readBitmap(getContext(), R.drawable.focus_card_bg_width);
                    break;
                case 4://高条目横图
                case 6://高条目竖图
                case 7://高条目方图
                    bg = readBitmap(getContext(), R.drawable.focus_card_bg_height);
                    break;
                case 5://宽列表横图
                case 8://宽列表竖图
                    bg = readBitmap(getContext(), R.drawable.focus_card_big_bg);
                    break;
            }
            //焦点放大
            if (this.scale)
            {
                // The animated value is written to z and also copied into scaleX and scaleY, so
                // the view grows to 106% over 100 ms.
                scaleAnimRun(this, 1.0f, 1.06f);
            }

        } else
        {
            bg = null;
            //失去焦点恢复原比例
            if (this.scale)
            {
                // Both ends are 1.0, so the view snaps back to full size on the first frame rather
                // than shrinking gradually; when scale was turned off while grown, this branch is
                // skipped and the view keeps its size.
                scaleAnimRun(this, 1.0f, 1.0f);
            }
        }
    }

    /**
     * 焦点动画
     *
     * @param view
     * @param startScale 动画开始比例
     * @param endScale   动画结束比例
     */
    public void scaleAnimRun(final View view, float startScale, final float endScale)
    {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "z", startScale, endScale).setDuration(100);
        anim.start();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // On focus gain this value runs from 1.0 to 1.06, and the same number is used for
                // both axes, so the aspect ratio is kept.
                float cVal = (Float)animation.getAnimatedValue();
                view.setScaleX(cVal);
                view.setScaleY(cVal);
            }
        });

    }

    /**
     * 以最省内存的方式读取本地资源的图片
     *
     * @param context
     * @param resId
     */
    public static Bitmap readBitmap(Context context, int resId)
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the memory
        // of each decoded frame; a new bitmap is decoded on every focus gain.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        // decodeStream returns null when the resource cannot be decoded, in which case onDraw
        // draws nothing.
        return BitmapFactory.decodeStream(is, null, opt);
    }

    /**
     * 根据type设置位置
     *
     * @return Rect
     */
    public Rect initRect()
    {
        // The frame rectangle is the view size plus a margin chosen by type, shifted up and left
        // by about half that margin so it overhangs every edge. For example, with a view 200 px
        // wide, a margin of 34 px and an offset of 17 px, it spans x from -17 to 217. A type with
        // no case keeps the plain view bounds.
        Rect rect = null;
        int rectWidth = this.getWidth();
        int rectHeight = this.getHeight();
        //动画位移X距离
        int offsetWidth = 0;
        //动画位移Y距离
        int offsetHeight = 0;
        switch (type)
        {
            //小条目竖图
            case 0:
                // getDimension returns pixels as a float, and the int cast truncates the sum, so
                // odd sizes can lose a pixel.
                rectWidth = (int)(getWidth() + getResources().getDimension(R.dimen._34));
                rectHeight = (int)(getHeight() + getResources().getDimension(R.dimen._14));
                offsetWidth = -(int)getResources().getDimension(R.dimen._17);
                offsetHeight = -(int)getResources().getDimension(R.dimen._7);
                break;
            //长条目横图
            case 1:
                rectWidth = (int)(getWidth() + getResources().getDimension(R.dimen._38));
                rectHeight = (int)(getHeight() + getResources().getDimension(R.dimen._64));
                offsetWidth = -(int)getResources().getDimension(R.dimen._19);
                offsetHeight = -(int)getResources().getDimension(R.dimen._32);
                break;
            //小条目横图
            case 2:
                rectWidth = (int)(getWidth() + getResources().getDimension(R.dimen._36));
                rectHeight = (int)(getHeight() + getResources().getDimension(R.dimen._30));
                offsetWidth = -(int)getResources().getDimension(R.dimen._18);
                offsetHeight = -(int)getResources().getDimension(R.dimen._15);
                break;
            //长条目竖图
            case 3:
                rectWidth = (int)(getWidth() + getResources().getDimension(R.dimen._20));
                rectHeight = (int)(getHeight() + getResources().getDimension(R.dimen._28));
                offsetWidth = -(int)getResources().getDimension(R.dimen._10);
                offsetHeight = -(int)getResources().getDimension(R.dimen._14);
                break;
            //高条目横图
            case 4:
                rectWidth = (int)(getWidth() + getResources().getDimension(R.dimen._34));
                rectHeight = (int)(getHeight() + getResources().getDimension(R.dimen._26));
                offsetWidth = -(int)getResources().getDimension(R.dimen._17);
                offsetHeight = -(int)getResources().getDimension(R.dimen._13);
                break;
            //宽轮播横图
            case 5:
                rectWidth = (int)(getWidth() + getResources().getDimension(R.dimen._63));
                rectHeight = (int)(getHeight() + getResources().getDimension(R.dimen._30));
                offsetWidth = -(int)getResources().getDimension(R.dimen._31);
                offsetHeight = -(int)getResources().getDimension(R.dimen._15);
                break;
            //高条目竖图
            case 6:
                rectWidth = (int)(getWidth() + getResources().getDimension(R.dimen._28));
                rectHeight = (int)(getHeight() + getResources().getDimension(R.dimen._22));
                offsetWidth = -(int)getResources().getDimension(R.dimen._14);
                offsetHeight = -(int)getResources().getDimension(R.dimen._11);
                break;
            //高条目方图
            case 7:
                rectWidth = (int)(getWidth() + getResources().getDimension(R.dimen._25));
                rectHeight = (int)(getHeight() + getResources().getDimension(R.dimen._25));
                offsetWidth = -(int)getResources().getDimension(R.dimen._12);
                offsetHeight = -(int)getResources().getDimension(R.dimen._12);
                break;
            //宽列表竖图
            case 8:
                rectWidth = (int)(getWidth() + getResources().getDimension(R.dimen._63));
                rectHeight = (int)(getHeight() + getResources().getDimension(R.dimen._39));
                offsetWidth = -(int)getResources().getDimension(R.dimen._31);
                offsetHeight = -(int)getResources().getDimension(R.dimen._20);
                break;
        }
        // The rectangle is built at the origin and then moved by the negative offsets, so its
        // top-left corner falls outside the view.
        rect = new Rect(0, 0, rectWidth, rectHeight);
        rect.offset(offsetWidth, offsetHeight);
        return rect;
    }

    /**
     * 动画设置
     *
     * @param type
     */
    public void setType(int type)
    {
        // A change made while the view is focused alters the rectangle on the next draw, but the
        // bitmap only changes at the next focus gain.
        this.type = type;
    }

    /**
     * 放大设置
     */
    public void setScale(boolean scale)
    {
        // This is read at each focus change, in both directions.
        this.scale = scale;
    }


    /**
     * 得到动画的类型
     */
    public int getType()
    {
        return type;
    }


}
