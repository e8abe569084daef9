/*
 * Cuts the ID number field to 18 characters and, when it holds exactly 18, runs the checksum in
 * isValidIdNum and shows an error toast through the activity if it fails.
 */
package readtv.ghs.tv.activity;

import android.text.Editable;
import android.text.TextWatcher;

import readtv.ghs.tv.util.ToastUtils;

/**
 * Keeps the ID number of LotteryTicketInfoInputActivity to 18 characters and checks it once it is
 * complete: 17 digits and the check character (0-9 or X) they give.
 */
public class IdNumTextWatcher implements TextWatcher {
    private static final int ID_LENGTH = 18;
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";
    private LotteryTicketInfoInputActivity activity;

    public IdNumTextWatcher(LotteryTicketInfoInputActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A paste longer than 18 characters is cut here; the delete runs this method again, which
        // then validates the 18 that remain.
        if (s.length() > ID_LENGTH) {
            s.delete(ID_LENGTH, s.length());
        } else if (s.length() == ID_LENGTH && !isValidIdNum(s.toString())) {
            ToastUtils.showToast(activity, "身份证号码有误");
        }
    }

    private boolean isValidIdNum(String idNum) {
        // Only an uppercase X matches as the last character.
        if (!idNum.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int sum = 0;
        // The weighted sum modulo 11 indexes CHECK_CODES: a remainder of 0 requires '1' as the
        // last character, and a remainder of 2 requires 'X'.
        for (int i = 0; i < 17; i++) {
            sum += (idNum.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CODES.charAt(sum % 11) == idNum.charAt(17);
    }
}
