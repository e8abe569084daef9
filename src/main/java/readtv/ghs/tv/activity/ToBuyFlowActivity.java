/*
 * Lets the user enter a mobile number, with on-screen digit buttons or a numeric keypad, and buy a
 * data package for it. Digits are inserted at the cursor of etNum, and afterTextChanged adds
 * spaces that split the number into 3-4-4 groups; toBuyFlow strips those spaces again before
 * validating. A valid number is posted with the current rule id. The response decides between a
 * success dialog, which also lowers the stored fund and broadcasts the change, and a fail dialog;
 * either dialog closes the screen when dismissed. The pay button is made unclickable while a
 * request is in flight.
 */
package readtv.ghs.tv.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.Response;

import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.ExchangeFlowEntry;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.PhoneUtils;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.TitleController;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.widget.Dialog.FlowBuyFailDialog;
import readtv.ghs.tv.widget.Dialog.FlowBuySuccessDialog;

/**
 * Description: 买流量
 */

public class ToBuyFlowActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {
    /**
     * Holds the number being typed, including group spaces, and the cursor position that every
     * digit insert uses.
     */
    private EditText etNum;
    private Button btnGotoPay;
    private Button btnFallback;//退格键
    private Button btnClear;
    private Button btnZero;
    private Button btnOne;
    private Button btnTwo;
    private Button btnThree;
    private Button btnFour;
    private Button btnFive;
    private Button btnSix;
    private Button btnSeven;
    private Button btnEight;
    private Button btnNine;

    @Override
    public void initView() {
        setContentView(R.layout.activity_to_buy_flow);
        titleController = new TitleController(this);
        titleController.titleEntrust(findViewById(R.id.top_hint));

        etNum = findViewById(R.id.et_num);
        btnGotoPay = findViewById(R.id.btn_goto_pay);
        btnFallback = findViewById(R.id.btn_fallback);
        btnClear = findViewById(R.id.btn_clear);
        btnZero = findViewById(R.id.btn_zero);
        btnOne = findViewById(R.id.btn_one);
        btnTwo = findViewById(R.id.btn_two);
        btnThree = findViewById(R.id.btn_three);
        btnFour = findViewById(R.id.btn_four);
        btnFive = findViewById(R.id.btn_five);
        btnSix = findViewById(R.id.btn_six);
        btnSeven = findViewById(R.id.btn_seven);
        btnEight = findViewById(R.id.btn_eight);
        btnNine = findViewById(R.id.btn_nine);
        // Starts clickable. toBuyFlow turns it off for a request, and only the missing-rule and
        // network-failure paths turn it back on; after a response arrives, the screen closes when
        // the dialog is dismissed.
        btnGotoPay.setClickable(true);

        // Hides the soft keyboard and focuses etNum so digit keys reach the field; registering the
        // watcher here makes every later edit pass through afterTextChanged.
        hideKeyBooard();
        etNum.requestFocus();
        etNum.addTextChangedListener(this);
    }

    /**
     * Needs etNum already bound, because it uses the field's window token; flag 0 asks for no
     * special hide behaviour.
     */
    private void hideKeyBooard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etNum.getWindowToken(), 0); //强制隐藏键盘
        }
    }

    @Override
    public void initListener() {
        btnGotoPay.setOnClickListener(this);
        btnFallback.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        btnZero.setOnClickListener(this);
        btnOne.setOnClickListener(this);
        btnTwo.setOnClickListener(this);
        btnThree.setOnClickListener(this);
        btnFour.setOnClickListener(this);
        btnFive.setOnClickListener(this);
        btnSix.setOnClickListener(this);
        btnSeven.setOnClickListener(this);
        btnEight.setOnClickListener(this);
        btnNine.setOnClickListener(this);
        etNum.setOnClickListener(this);

        // The pay button and the field get no focus listener, so only the digit, clear and
        // backspace buttons change text colour on focus.
        btnFallback.setOnFocusChangeListener(this);
        btnClear.setOnFocusChangeListener(this);
        btnZero.setOnFocusChangeListener(this);
        btnOne.setOnFocusChangeListener(this);
        btnTwo.setOnFocusChangeListener(this);
        btnThree.setOnFocusChangeListener(this);
        btnFour.setOnFocusChangeListener(this);
        btnFive.setOnFocusChangeListener(this);
        btnSix.setOnFocusChangeListener(this);
        btnSeven.setOnFocusChangeListener(this);
        btnEight.setOnFocusChangeListener(this);
        btnNine.setOnFocusChangeListener(this);

    }

    @Override
    public void onClick(View v) {
        // Read once before the switch; the digit cases use index so each digit lands at the
        // cursor, and only backspace uses phone_num.
        String phone_num = etNum.getText().toString().trim();
        int index = etNum.getSelectionEnd();//此时光标位置
        switch (v.getId()) {
            case R.id.btn_goto_pay:
                toBuyFlow();
                break;
            case R.id.btn_zero:
                etNum.getText().insert(index, "0");
                break;
            case R.id.btn_one:
                etNum.getText().insert(index, "1");
                break;
            case R.id.btn_two:
                etNum.getText().insert(index, "2");
                break;
            case R.id.btn_three:
                etNum.getText().insert(index, "3");
                break;
            case R.id.btn_four:
                etNum.getText().insert(index, "4");
                break;
            case R.id.btn_five:
                etNum.getText().insert(index, "5");
                break;
            case R.id.btn_six:
                etNum.getText().insert(index, "6");
                break;
            case R.id.btn_seven:
                etNum.getText().insert(index, "7");
                break;
            case R.id.btn_eight:
                etNum.getText().insert(index, "8");
                break;
            case R.id.btn_nine:
                etNum.getText().insert(index, "9");
                break;

            case R.id.btn_clear:
                // Clearing to an empty string leaves length 0, so afterTextChanged adds no space.
                etNum.setText("");

                break;
            case R.id.et_num:
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Tapping the field only hides the soft keyboard, using the window of whichever
                // view currently holds focus.
                im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

                break;
            case R.id.btn_fallback:
                // Works on the trimmed text, so a trailing group space goes away together with the
                // digit before it: "123 " trims to "123" and becomes "12".
                if (phone_num.length() > 0) {
                    etNum.setText(phone_num.substring(0, phone_num.length() - 1));
                }
                // Places the cursor at the end after setText, so the next digit is appended.
                etNum.setSelection(etNum.getText().length());
                break;
        }
    }

    /**
     * 调用接口购买流量
     */
    private void toBuyFlow() {

        // Removes the group spaces added by afterTextChanged, so "123 4567 8901" becomes
        // "12345678901" before PhoneUtils.isMobileNO checks it.
        String phonenumber = etNum.getText().toString().trim().replace(" ", "");
        if (PhoneUtils.isMobileNO(phonenumber)) {
            // Blocks repeat taps while the request is being prepared and sent.
            btnGotoPay.setClickable(false);
            AsyncHttpClient client = AsyncHttpClient.getInstance();
            // The purchase endpoint comes from DeviceUriUtil; the rule id is read from preferences
            // under Constants.CURRENT_RULE_ID.
            String url = DeviceUriUtil.getDavice_mobile_data();
            String rule_id = PreferencesManager.getInstance().getString(Constants.CURRENT_RULE_ID, "");
            // Without a stored rule id nothing is sent, and the button is re-enabled so the user
            // can try again.
            if (StringUtil.isNullOrEmpty(rule_id)) {
                ToastUtils.showToast("活动ID为空，请重新进入抢流量");
                btnGotoPay.setClickable(true);
                return;
            }
            RequestBody requestBody = new FormBody.Builder()
                    .add("rule_id", rule_id)
                    .add("mobile", phonenumber)
                    .build();
            client.post(url, requestBody, new AsyncHttpClient.CallBack() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure is only logged; no dialog is shown and the screen stays
                    // open, with the pay button usable again.
                    LogUtil.i("网络错误~");
                    btnGotoPay.setClickable(true);
                }

                @Override
                public void onSuccess(String content, Headers headers, Response response) {
                    if (response.isSuccessful()) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<ExchangeFlowEntry>() {
                        }.getType();
                        // The body is parsed only after a 2xx status; the status and price both
                        // come from this parsed entry.
                        ExchangeFlowEntry exchangeFlowEntry = gson.fromJson(content, type);
                        String status = exchangeFlowEntry.getStatus();
                        // Any of these three status values counts as a completed purchase; every
                        // other status, and any non-2xx response, shows the fail dialog.
                        if (status.equals("AY:0000") || status.equals("SUCCESS") || status.equals("AY:0005")) {
                            int price = exchangeFlowEntry.getPrice();
                            int fund = PreferencesManager.getInstance().getFund();
                            //广播流量余额变化
                            Intent intent = new Intent(Constants.ACTION_FUND_CHANGE);
                            // The local fund is reduced by the returned price before the broadcast
                            // goes out, so a receiver that reads PreferencesManager gets the new
                            // value; for example, a fund of 100 and a price of 30 store 70.
                            PreferencesManager.getInstance().setFund(fund - price);
                            sendBroadcast(intent);
                            // Dismissing either dialog finishes the activity, so the buy screen
                            // does not stay open once a response has been handled.
                            new FlowBuySuccessDialog(ToBuyFlowActivity.this, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ToBuyFlowActivity.this.finish();
                                }
                            }).show();
                        } else {
                            new FlowBuyFailDialog(ToBuyFlowActivity.this, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ToBuyFlowActivity.this.finish();
                                }
                            }).show();
                        }
                    } else {
                        new FlowBuyFailDialog(ToBuyFlowActivity.this, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ToBuyFlowActivity.this.finish();
                            }
                        }).show();
                    }
                }
            });
        } else {
            // An invalid number sends nothing and leaves the pay button clickable.
            ToastUtils.showToast("请输入正确的手机号码");
        }
    }

    /**
     * 数字小键盘按键输入
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Numeric-keypad digits are inserted at the cursor the same way as the on-screen buttons
        // insert them; the event is still passed to super, so it is not consumed here.
        int index = etNum.getSelectionEnd();
        switch (keyCode) {
            case KeyEvent.KEYCODE_NUMPAD_0:
                etNum.getText().insert(index, "0");
                break;
            case KeyEvent.KEYCODE_NUMPAD_1:
                etNum.getText().insert(index, "1");
                break;
            case KeyEvent.KEYCODE_NUMPAD_2:
                etNum.getText().insert(index, "2");
                break;
            case KeyEvent.KEYCODE_NUMPAD_3:
                etNum.getText().insert(index, "3");
                break;
            case KeyEvent.KEYCODE_NUMPAD_4:
                etNum.getText().insert(index, "4");
                break;
            case KeyEvent.KEYCODE_NUMPAD_5:
                etNum.getText().insert(index, "5");
                break;
            case KeyEvent.KEYCODE_NUMPAD_6:
                etNum.getText().insert(index, "6");
                break;
            case KeyEvent.KEYCODE_NUMPAD_7:
                etNum.getText().insert(index, "7");
                break;
            case KeyEvent.KEYCODE_NUMPAD_8:
                etNum.getText().insert(index, "8");
                break;
            case KeyEvent.KEYCODE_NUMPAD_9:
                etNum.getText().insert(index, "9");
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The cast holds because only Buttons register this listener.
        TextView textView = (TextView) v;
        if (hasFocus) {
            textView.setTextColor(Color.WHITE);
        } else {
            // Restores the unfocused text colour when focus leaves.
            textView.setTextColor(Color.parseColor("#371766"));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only prints the change to standard output; it does not alter the text.
        System.out.println("1-----<>s = [" + s + "], start = [" + start + "], count = [" + count + "], after = [" + after + "]");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Debug output only, like beforeTextChanged.
        System.out.println("2-----<>s = [" + s + "], start = [" + start + "], before = [" + before + "], count = [" + count + "]");

    }

    @Override
    public void afterTextChanged(Editable s) {
        //长度为3或8时插入空格分隔手机号
        if (s.length() == 3 || s.length() == 8) {
            int index = etNum.getSelectionEnd();
            etNum.getText().insert(index, " ");
        }
    }
}
