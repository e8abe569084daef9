/*
 * Collects a mobile number, a six-character code and an ID number on a TV screen, where text
 * arrives from keypad views routed through onClick rather than from the soft keyboard. currentTab
 * records which field last gained focus: the focus listeners set it, and onClick reads it to
 * decide which field a key edits, clears or moves away from. As the mobile text changes, its
 * watcher rewrites it into space-separated digit groups, and validation strips those spaces again.
 * Pressing the send-code button schedules a stay-time report to the server two seconds later, and
 * onDestroy drops any report still pending.
 */
package readtv.ghs.tv.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.R;
import okhttp3.FormBody;

import readtv.ghs.tv.util.ApiClient;
import readtv.ghs.tv.util.EditTextHelper;
import readtv.ghs.tv.util.PhoneUtils;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.TitleController;

/**
 * 彩票票据输入页面
 */
public class LotteryTicketInfoInputActivity extends BaseActivity {

    /**
     * Value 3 is also set when the send-code button gains focus with a valid number; onClick has
     * no branch for 3, so keypad keys then change no field.
     */
    int currentTab = 0;//0:phone,1:code,2:id

    EditText mobileEdit;
    EditText validateCodeEdit;
    EditText idNumEdit;

    Button sendCodeButton;

    Button submitButton;

    /**
     * Runs the delayed stay-time report posted by the send-code button; onDestroy removes its
     * pending callbacks.
     */
    Handler handler = new Handler();
    /**
     * False while a report is scheduled but not yet sent; reportStayTime and the delayed task both
     * set it back to true.
     */
    boolean canReportStay = true;
    /**
     * Start of the period measured by the next report; reset after each report, so successive
     * reports do not overlap.
     */
    long lastStayStartMillis = System.currentTimeMillis();

    /**
     * Highlights the focused field and stores its index in currentTab; any EditText that loses
     * focus gets the default background back.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (v.getId() == R.id.et_mobile_phone_num) {
                    currentTab = 0;
                    mobileEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_phone_checked));
                } else if (v.getId() == R.id.et_validate_code) {
                    currentTab = 1;
                    validateCodeEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_phone_checked));
                } else if (v.getId() == R.id.et_idNum) {
                    currentTab = 2;
                    idNumEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_phone_checked));
                }
            } else {
                if (v instanceof EditText)
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_phone_default));
            }
        }
    };

    /**
     * Only a number that passes validation highlights the button and sets currentTab to 3; with an
     * invalid number the button takes focus unhighlighted and currentTab keeps the previous field.
     */
    View.OnFocusChangeListener sendCodeFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (isValidMobileNumber(mobileEdit.getText().toString())) {
                    currentTab = 3;
                    sendCodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_phone_checked));
                }
            } else {
                sendCodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_phone_default));
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v instanceof EditText) {
                ((EditText) v).setSelection(((EditText) v).getText().length());
            }
        }
    };
    /**
     * 发送验证码按钮
     */
    View.OnClickListener sendCodeClickListener = new View.OnClickListener() {
        // Each click clears canReportStay and posts a check for two seconds later, so several
        // clicks in that window give one report. Clicks at 0 s and 1 s post checks for 2 s and 3
        // s; the 2 s check sees false, reports and sets true, and the 3 s check then sees true and
        // skips.
        @Override
        public void onClick(View v) {
            canReportStay = false;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!canReportStay) {
                        reportStayTime(true);
                        canReportStay = true;
                    }
                }
            }, 2000);
        }
    };
    /**
     * 提交前校验手机号和验证码
     */
    View.OnClickListener submitClickListener = new View.OnClickListener() {
        // Stops at the first failing check. The number is trimmed and then stripped of spaces by
        // isValidMobileNumber, while the code is checked as typed, so "123456 " counts as seven
        // characters.
        @Override
        public void onClick(View v) {
            String mobile = mobileEdit.getText().toString().trim();
            if (!isValidMobileNumber(mobile)) {
                return;
            }
            String vCode = validateCodeEdit.getText().toString();
            if (!isValidCode(vCode)) {
                return;
            }
        }
    };


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_lottery_ticket_info_input);
        titleController = new TitleController(this);
        titleController.titleEntrust(findViewById(R.id.top_hint));
        mobileEdit = (EditText) findViewById(R.id.et_mobile_phone_num);
        validateCodeEdit = (EditText) findViewById(R.id.et_validate_code);
        idNumEdit = (EditText) findViewById(R.id.et_idNum);
        sendCodeButton = (Button) findViewById(R.id.btn_send_validate_code);
        submitButton = (Button) findViewById(R.id.btn_submit);

        /*
         * 修改输入框hint提示文字大小
         */
        shrinkHint(mobileEdit);
        shrinkHint(validateCodeEdit);
        shrinkHint(idNumEdit);
        sendCodeButton.setText("发送验证码");
        /*
         * 设置单位为像素
         */
        sendCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._38));
        // Hides any soft keyboard over the three fields; their text is entered through the keypad
        // handled in onClick.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mobileEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(validateCodeEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(idNumEdit.getWindowToken(), 0);
        }
        // Initial focus goes to btn_one, not to a field, so the focus listener has not run yet;
        // the next line draws the mobile field as checked to match currentTab's initial 0.
        findViewById(R.id.btn_one).requestFocus();
        mobileEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_phone_checked));
        validateCodeEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_phone_default));
        idNumEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_phone_default));

        EditTextHelper.attach(mobileEdit);
        EditTextHelper.attach(validateCodeEdit);
        EditTextHelper.attach(idNumEdit);
    }

    @Override
    public void initListener() {
        submitButton.setOnClickListener(submitClickListener);
        mobileEdit.setOnFocusChangeListener(focusChangeListener);
        validateCodeEdit.setOnFocusChangeListener(focusChangeListener);
        idNumEdit.setOnFocusChangeListener(focusChangeListener);
        sendCodeButton.setOnFocusChangeListener(sendCodeFocusListener);
        //点击输入框时，光标移到末尾
        mobileEdit.setOnClickListener(clickListener);
        validateCodeEdit.setOnClickListener(clickListener);
        idNumEdit.setOnClickListener(clickListener);

        sendCodeButton.setOnClickListener(sendCodeClickListener);

        // Every change to the mobile text goes through formatPhoneNumber, including the setText
        // that method makes itself.
        mobileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formatPhoneNumber(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        validateCodeEdit.addTextChangedListener(new CodeTextWatcher(this));

        idNumEdit.addTextChangedListener(new IdNumTextWatcher(this));
    }

    /**
     * 处理屏幕数字键盘的按键
     */
    public void onClick(View v) {
        // Each keypad view carries a string tag: "back" deletes one character, "cls" empties the
        // field, "tab" moves focus from mobile to code to ID and back to mobile, and any other tag
        // is appended to the end of the current field.
        String tag = (String) v.getTag();
        if ("back".equals(tag)) {
            if (currentTab == 0) {
                String s = mobileEdit.getText().toString().trim();
                int i = mobileEdit.getSelectionEnd();
                if (s.length() > 0) {//不为0才执行
                    Editable editable = mobileEdit.getText();
                    if (i >= 1) {
                        String str = editable.toString().charAt(i - 1) + "";
                        // A group space before the cursor is deleted together with the character
                        // in front of it: with "138 1" and the cursor at 4, delete(2, 4) leaves
                        // "131".
                        if (str.equals(" ")) {
                            editable.delete(i - 2, i);//因为有空格
                        } else {
                            editable.delete(i - 1, i);
                        }
                    }
                }
            } else if (currentTab == 1) {
                // The code and ID fields always lose their last character, wherever the cursor is.
                String s = validateCodeEdit.getText().toString();
                if (!StringUtil.isEmpty(s)) {
                    s = s.substring(0, s.length() - 1);
                    validateCodeEdit.setText(s);
                }
            } else if (currentTab == 2) {
                String s = idNumEdit.getText().toString();
                if (!StringUtil.isEmpty(s)) {
                    s = s.substring(0, s.length() - 1);
                    idNumEdit.setText(s);
                }
            }
        } else if ("cls".equals(tag)) {
            if (currentTab == 0) {
                mobileEdit.setText("");
            } else if (currentTab == 1) {
                validateCodeEdit.setText("");
            } else if (currentTab == 2) {
                idNumEdit.setText("");
            }
        } else if ("tab".equals(tag)) {
            if (currentTab == 0) {
                validateCodeEdit.requestFocus();
            } else if (currentTab == 1) {
                idNumEdit.requestFocus();
            } else if (currentTab == 2) {
                mobileEdit.requestFocus();
            }
        } else {
            if (currentTab == 0) {
                mobileEdit.setSelection(mobileEdit.getText().length());
                mobileEdit.getText().insert(mobileEdit.getText().length(), tag);
            } else if (currentTab == 1) {
                validateCodeEdit.getText().insert(validateCodeEdit.getText().length(), tag);
            } else if (currentTab == 2) {
                idNumEdit.getText().insert(idNumEdit.getText().length(), tag);
            }
        }
    }

    /**
     * 缩小输入框hint提示文字
     */
    private void shrinkHint(EditText editText) {
        SpannableString hint = new SpannableString(editText.getHint());
        // AbsoluteSizeSpan(int) is in pixels. The field must define a hint, since its text is
        // wrapped here.
        hint.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen._22)), 0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setHint(hint);
    }

    /**
     * 手机格式化
     *
     * @param s      　文本框变化的内容
     * @param start
     * @param before 删除1 增加0
     * @param count
     */
    private void formatPhoneNumber(CharSequence s, int start, int before, int count) {
        if (s == null || s.length() == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Whether the raw text starts with "86" decides which indexes may keep a space.
        boolean with86 = s.toString().startsWith("86");
        for (int i = 0; i < s.length(); i++) {
            // Spaces are dropped except where the layout puts them: indexes 3 and 8 for 3-4-4,
            // 2, 6 and 11 for 2-3-4-4. Every other character is kept.
            if ((with86 ? i == 2 || i == 6 || i == 11 : i == 3 || i == 8) || s.charAt(i) != ' ') {
                sb.append(s.charAt(i));
                //以86开头时按 2-3-4-4 分组，否则按 3-4-4 分组
                if (sb.toString().trim().startsWith("86")) {
                    // The space is inserted in front of the character just appended; the check on
                    // the last character stops a second space when one was already kept there. For
                    // example "86123" builds "86", then "861" becomes "86 1" at length 3, ending
                    // as "86 123".
                    if ((sb.length() == 3 || sb.length() == 7 || sb.length() == 12)
                            && sb.charAt(sb.length() - 1) != ' ') {
                        sb.insert(sb.length() - 1, ' ');
                    }
                } else if ((sb.length() == 4 || sb.length() == 9)
                        && sb.charAt(sb.length() - 1) != ' ') {
                    sb.insert(sb.length() - 1, ' ');
                }
            }
        }
        // Rewrites only when the text changed, which also ends the recursion: setText reruns this
        // method on already formatted text, and that text comes back unchanged.
        if (!sb.toString().equals(s.toString())) {
            // The cursor starts one past the change. Typing "1" into "138" gives s "1381", start
            // 3, before 0; the builder is "138 1" and holds a space at 3, so index becomes 5, the
            // end. A deletion landing on a space steps back before it, and any other deletion
            // leaves the cursor at start.
            int index = start + 1;
            if (sb.charAt(start) == ' ') {
                if (before == 0) {
                    index++;
                } else {
                    index--;
                }
            } else if (before == 1) {
                index--;
            }
            mobileEdit.setText(sb.toString());
            mobileEdit.setSelection(index);
        }
    }

    /**
     * 验证手机号码
     *
     * @param mobile
     * @return
     */
    private boolean isValidMobileNumber(String mobile) {
        // Spaces added by the formatter are removed first, so "123 4567 8901" is checked as
        // "12345678901".
        return PhoneUtils.isMobileNO(mobile.replace(" ", ""));
    }

    private void reportStayTime(boolean isInterrupted) {
        // status is "1" for an interrupted stay and "0" otherwise; the send-code task is the only
        // caller here and passes true.
        FormBody.Builder formBuilder = ApiClient.getInstance(LotteryTicketInfoInputActivity.this).newFormBuilder()
                .add("status", isInterrupted ? "1" : "0");

        // stay_time is the time since lastStayStartMillis in whole seconds. Integer division
        // truncates.
        formBuilder = formBuilder.add("stay_time", String.valueOf((System.currentTimeMillis() - lastStayStartMillis) / 1000));

        ApiClient.getInstance(LotteryTicketInfoInputActivity.this).post(ApiClient.STAY_REPORT_URL, formBuilder);

        // The next period starts now: a report sent 12,345 ms after the start sends "12", and the
        // following report measures from this moment.
        lastStayStartMillis = System.currentTimeMillis();
        canReportStay = true;
    }

    private boolean isSixDigitCode(String code) {
        return (code.length() == 6);
    }

    /**
     * 验证输入验证码
     *
     * @param code
     */
    final boolean isValidCode(String code) {
        // Only the length is checked, so any six characters pass and five or seven fail.
        return (code.length() == 6);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending stay report so it cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
