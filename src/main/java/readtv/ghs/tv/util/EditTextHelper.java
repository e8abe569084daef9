package readtv.ghs.tv.util;

import android.text.InputType;
import android.widget.EditText;

/**
 * For fields filled from an on-screen keypad: the system keyboard never opens for them.
 */
public class EditTextHelper {

    public static void attach(EditText editText) {
        editText.setInputType(InputType.TYPE_NULL);
    }
}
