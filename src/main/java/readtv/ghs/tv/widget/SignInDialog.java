/*
 * Shows a full-screen popup with the reward for the sign-in about to be made and for the one after
 * it, and hands the sign-in itself to SignInSuccessDialog. compareNowAndRecord fetches the sign-in
 * log and opens the popup only when the log is empty. getSignInRule loads the reward list, then
 * getSignTimes counts this week's log entries, and setHint fills in both amounts; setHint needs
 * createDialog to have run first. The sign button only reports to PostiveListener. Closing the
 * popup by any route other than hidePop starts SignInSuccessDialog.getSignInRule, and the static
 * isShow flag ties showing, hiding and dismissal together.
 */
package readtv.ghs.tv.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.SignIn;
import readtv.ghs.tv.model.SignInlog;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.ToastUtils;

/**
 * 签到弹出框
 *
 */
public class SignInDialog implements View.OnClickListener {

    /**
     * Set by createDialog and cleared by hidePop or the dismiss listener; because it is static,
     * every instance and any outside reader share one value.
     */
    public static boolean isShow = false;

    private View view;
    Handler handler = new Handler();
    private PopupWindow menu;
    private Gson gson = new Gson();


    private  Button signInBtn;

    //当前签到的奖励金额
    private TextView nowMoneyText;
    //下一次签到的奖励金额
    private TextView nextMoney;

    public Context context;
    private String signInUri;

    /**
     * Count of sign-in log entries since the start of this week, set by getSignTimes; it is the
     * index into the reward list.
     */
    private int signTimes;

    /**
     * Scratch value that both reward getters overwrite; it holds whichever rule entry was read
     * last.
     */
    private SignIn signIn = new SignIn();

    private PostiveListener postiveListener;

    private List<SignIn> signInes;
    private List<SignInlog> signInlogs;

    SignInSuccessDialog signInSuccessDialog;

    public SignInDialog(Context context) {
        super();
        this.context = context;
    }

    /**
     * The context must be an Activity, because it is cast to reach the window's decor view. The
     * popup is built and shown only on the first call for this instance. Later calls only rebind
     * the views, make a new SignInSuccessDialog and set isShow again.
     */
    public void createDialog(Context context) {
        this.context = context;

        if (menu == null) {
            view = View.inflate(context, R.layout.dialog_sign_in_hint, null);
            menu = new PopupWindow(view, FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, true);
            menu.setAnimationStyle(R.style.dialogAnimation);
            menu.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.half_alpha_black)));
            if (((Activity) context).getWindow() != null && ((Activity) context).getWindow().getDecorView() != null) {
                menu.showAtLocation(((Activity) context).getWindow().getDecorView(),
                        Gravity.CENTER, 0, 0);
            }
            menu.setFocusable(true);
        }

        nowMoneyText = (TextView) view.findViewById(R.id.now_money_text);
        nextMoney = (TextView) view.findViewById(R.id.next_money);

        signInBtn = (Button) view.findViewById(R.id.sign);
        // Focus goes to the sign button so that key input lands on it without any navigation.
        signInBtn.requestFocus();
        signInBtn.setOnClickListener(this);

        signInSuccessDialog = new SignInSuccessDialog(context);

        isShow = true;

        // The flag is cleared after the chain starts, so a later dismissal does not sign in again.
        // The listener reads the signInSuccessDialog field, so it uses the instance made by the
        // latest createDialog call.
        menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (isShow) {
                    signInSuccessDialog.getSignInRule();
                    isShow = false;
                }
            }
        });
    }

    //获取签到规则
    public void getSignInRule() {
        // The rule URL comes from the variant config first, then from the saved
        // "sign_in_reward_rule" preference, which defaults to empty.
        signInUri = VariantUriUtil.getSign_in_reward_rule();
        if (StringUtil.isEmpty(signInUri)) {
            signInUri = PreferencesManager.getInstance().getString("sign_in_reward_rule", "");
        }

        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
        asyncHttpClient.get(signInUri, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String json, Headers headers, Response response) {
                Type listType = new TypeToken<ArrayList<SignIn>>() {
                }.getType();
                // The body is parsed as a JSON array of SignIn entries indexed by sign-in count.
                // Only a non-empty list goes on to count this week's sign-ins.
                signInes = gson.fromJson(json, listType);
                setSignInes(signInes);
                if (signInes != null && signInes.size() > 0) {
                    getSignTimes();
                }
            }
        });
    }

    public void setSignInes(List<SignIn> signInes) {
        this.signInes = signInes;
    }

    public List<SignIn> getSignInes() {
        return signInes;
    }

    public void removeHideRunnable() {
        handler.removeCallbacks(hideRunnable);
    }

    public void postHideRunnableDelayed() {
        // Each call queues another 6-second hide without dropping earlier ones; call
        // removeHideRunnable first to restart the delay.
        handler.postDelayed(hideRunnable, 1000 * 6);
    }

    Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            hidePop();
        }
    };

    public synchronized void hidePop() {
        if (menu != null && menu.isShowing()) {
            // Cleared before dismiss, so the dismiss listener does not sign in a second time
            // (the caller of hidePop does that).
            isShow = false;
            menu.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the sign button is wired here. Its click goes to PostiveListener and does not
        // itself dismiss the popup or sign in.
        switch (v.getId()) {
            case R.id.sign:
                if (postiveListener != null) {
                    postiveListener.onPostiveClick();
                }
                break;
            default:
                break;
        }
    }

    public interface PostiveListener {
        void onPostiveClick();
    }

    public void setPostiveListener(PostiveListener postiveListener) {
        this.postiveListener = postiveListener;
    }

    /**
     * Fetches the whole sign-in log with no date filter. It opens the popup only when the body
     * parses to an empty list; a null parse result or a failed status opens nothing.
     */
    public void compareNowAndRecord(SimpleDateFormat simpleDateFormat, String dateTime) {
        String uri = DeviceUriUtil.getSign_in_log();
        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
        asyncHttpClient.get(uri, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String json, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    Type listType = new TypeToken<ArrayList<SignInlog>>() {
                    }.getType();
                    signInlogs = gson.fromJson(json, listType);
                    if (signInlogs != null && signInlogs.size() <= 0) {
                        createDialog(context);
                    }
                }
            }
        });
    }

    public void getSignTimes() {
        String uri = DeviceUriUtil.getSign_in_log();
        // The "+" signs are form-encoded spaces, so the filter reads "this week midnight". The
        // number of returned entries becomes signTimes.
        uri += "?started_at=this+week+midnight";
        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
        asyncHttpClient.get(uri, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String json, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    Type listType = new TypeToken<ArrayList<SignInlog>>() {
                    }.getType();
                    signInlogs = gson.fromJson(json, listType);
                    if (signInlogs != null) {
                        signTimes = signInlogs.size();
                        setSignTimes(signTimes);
                        setHint();
                    }
                }
            }
        });
    }

    public void setSignTimes(int signTimes) {
        this.signTimes = signTimes;
    }

    /**
     * Gives the reward for the sign-in about to be made. With 2 entries logged this week it reads
     * rule index 2, and from 7 on it wraps to index 0. signInes must already be loaded.
     */
    public int getAfterSignInReward() {
        if (signTimes < 7) {
            signIn = signInes.get(signTimes);
        } else {
            signIn = signInes.get(0);
        }

        int reward = signIn.getReward();
        return reward;
    }

    /**
     * Gives the reward one slot ahead, with the same wrap: signTimes 5 reads index 6, signTimes 6
     * reads index 0, and 7 or more reads index 1.
     */
    public int getNextAfterSignInReward() {
        if (signTimes < 6) {
            signIn = signInes.get(signTimes + 1);
        } else if(signTimes == 6){
            signIn = signInes.get(0);
        }else{
            signIn  = signInes.get(1);
        }
        int reward = signIn.getReward();
        return reward;
    }

    public void setHint() {
        if (nowMoneyText != null && nextMoney != null) {
            // Rewards are integers in hundredths of the shown yuan amount, so 50 prints "¥0.5" and
            // 100 prints "¥1.0". Nothing is written until createDialog has found the text views.
            nowMoneyText.setText("¥" + getAfterSignInReward() / 100f);
            nextMoney.setText(" ¥ " + getNextAfterSignInReward() / 100f);
        }
    }
}
