package readtv.ghs.tv.util;

import android.content.Context;
import android.view.View;

import readtv.ghs.tv.widget.CustomDialog;

/**
 * Shows one dialog at a time for the widget/Dialog builders.
 */
public class DialogUtil {
    private static DialogUtil instance;
    private CustomDialog dialog;

    private DialogUtil() {
    }

    public static DialogUtil getInstance() {
        if (instance == null) {
            instance = new DialogUtil();
        }
        return instance;
    }

    /**
     * Creates the dialog around the view and shows it.
     */
    public CustomDialog createDialog(Context context, View view) {
        dialog = new CustomDialog(context, view);
        dialog.show();
        return dialog;
    }

    /**
     * Dismisses the dialog created last.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
