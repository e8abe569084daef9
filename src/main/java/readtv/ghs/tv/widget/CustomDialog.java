/*
 * A Dialog that uses Theme_Dialog by default, keeps the soft keyboard hidden, closes on back but
 * not on an outside touch, and remembers its current content view.
 */
package readtv.ghs.tv.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import readtv.ghs.tv.R;

public class CustomDialog extends Dialog {
    private Context context;
    private View contentView;

    public CustomDialog(Context context){
        this(context, R.style.Theme_Dialog);
    }

    public CustomDialog(Context context,View view){
        this(context, R.style.Theme_Dialog);
        setContentView(view);
    }

    /**
     * Both shorter constructors call this one, so every instance gets these cancel and keyboard
     * settings.
     */
    public CustomDialog(Context context, int theme){
        super(context,theme);
        this.context = context;
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void setContentView(View contentView) {
        if(getContentView()!=null){
            ((ViewGroup)getContentView().getParent()).removeView(this.contentView);
        }
        super.setContentView(contentView);
        this.contentView=contentView;
    }
    public View getContentView(){
        return contentView;
    }
}
