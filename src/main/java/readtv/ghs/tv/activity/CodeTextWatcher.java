/*
 * Trims the validation code field to six characters after each edit by deleting everything from
 * index 6 on; the activity argument is not kept.
 */
package readtv.ghs.tv.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the validation code of LotteryTicketInfoInputActivity to its 6 characters.
 */
public class CodeTextWatcher implements TextWatcher {
    private static final int CODE_LENGTH = 6;

    public CodeTextWatcher(LotteryTicketInfoInputActivity activity) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The delete calls this watcher again with the shortened text, which then passes the check
        // and stops.
        if (s.length() > CODE_LENGTH) {
            s.delete(CODE_LENGTH, s.length());
        }
    }
}
