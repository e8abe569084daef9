/*
 * Shows a quiz question with two answer buttons in a dialog-sized window on a landscape screen,
 * and reports the outcome to the caller through the activity result. onCreate sizes the window,
 * binds views and listeners, then setViewData reads the question from the launching intent and
 * fills the buttons. Unless told to stay open, it also starts a 30-second countdown. Picking an
 * answer shows the reward text, sends an analytics record and an answer log request whose reply
 * adds the returned reward to the stored fund, then closes after one second with
 * RESULT_QUESTION_FINISH. If the countdown runs out first, the unanswered question is logged and
 * the activity closes with RESULT_NO_ANSWER_QUESTION.
 */
package readtv.ghs.tv.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.Response;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.AnswerLogEntry;
import readtv.ghs.tv.model.QuestionEntry;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.util.CountDownTimer;
import readtv.ghs.tv.util.DataStatisticsTools;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.ToastUtils;

public class AnswerDialogActivity extends FragmentActivity
{
    private final static String TAG = "AnswerDialogActivity";
    /**
     * Extra keys the caller puts on the launching intent: the question is read as a Parcelable,
     * the video reward as an int that is divided by 100 for display, and the always-show flag as a
     * boolean defaulting to false.
     */
    public static final String INTENT_QUESTION = "question";
    public static final String INTENT_VIDEOID = "video_id";
    public static final String INTENT_VIDEONAME = "video_name";
    public static final String INTENT_VIDEO_REWARD = "video_reward";
    public static final String INTENT_IS_ALWAYS_SHOW = "isAlwaysShow";
    /**
     * Assigned from the intent in setViewData and read later by the click and countdown handlers,
     * so those handlers depend on setViewData having run; being static, the value is shared by
     * every instance of this activity.
     */
    public static QuestionEntry questionEntry;
    /**
     * Result codes passed to setResult: 1000 when the question went unanswered (back key or
     * countdown expiry), 1001 after an answer is chosen and also in onBackPressed.
     */
    public static final int RESULT_NO_ANSWER_QUESTION = 1000;
    public static final int RESULT_QUESTION_FINISH = 1001;

    private TextView tvQuestion;
    private Button btnAnswer1, btnAnswer2;
    private TextView tvCountDown;
    private TextView tvAnswerTip;
    private TextView tvToNextVideoTip;

    /**
     * Stays null when the always-show flag is set, which is why each use checks for null first.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(this).inflate(R.layout.answer_dialog_activity_layout, null);
        setContentView(view);

        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // Shrinks the window to 70% of the screen width and 53% of its height, so on a 1920x1080
        // display it becomes 1344x572 (1080 × 0.53 = 572.4, truncated by the int cast).
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = (int) (point.x * 0.7);
        params.height = (int) (point.y * 0.53);
        this.getWindow().setAttributes(params);

        // setViewData must come after initView because it writes into the views found there.
        initView();
        initListener();

        setViewData();
    }

    @Override
    protected void onResume()
    {
        // Forces landscape each time the activity comes to the front, calling
        // setRequestedOrientation only when the current request differs.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onResume();
    }

    private void initView()
    {
        tvQuestion = (TextView) findViewById(R.id.tv_question);
        btnAnswer1 = (Button) findViewById(R.id.btn_answer1);
        btnAnswer2 = (Button) findViewById(R.id.btn_answer2);
        tvCountDown = (TextView) findViewById(R.id.tv_countDown);
        tvAnswerTip = (TextView) findViewById(R.id.tv_answerTip);
        tvToNextVideoTip = (TextView) findViewById(R.id.tv_toNextVideoTip);
    }

    private void initListener()
    {
        btnAnswer1.setOnFocusChangeListener(btnFocusListener);
        btnAnswer2.setOnFocusChangeListener(btnFocusListener);
        btnAnswer1.setOnClickListener(onClickListener);
        btnAnswer2.setOnClickListener(onClickListener);
    }

    /**
     * Handles a choice on either button; the button id selects the answer index, 0 for btn_answer1
     * and 1 otherwise, and the tag set in setViewData says whether that answer is right.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Pausing the 30-second countdown keeps its onFinish from reporting an unanswered
            // question after the user has answered.
            if (timer != null)
            {
                timer.pause();
            }
            boolean isRight = (boolean) v.getTag();
            // Both rewards are stored as ints and divided by 100 for display; an answer reward of
            // 150 with a video reward of 50 gives 1.5 + 0.5, shown as "2.0".
            float videoReward = getIntent().getIntExtra(INTENT_VIDEO_REWARD, 0) / (float) 100;
            LogUtil.i(TAG, "videoReward:" + videoReward);
            String money = String.valueOf(
                    (questionEntry.getAnswers().get((v.getId() == R.id.btn_answer1) ? 0 : 1).getReward() / (float) 100 + videoReward));
            LogUtil.i(TAG, "money:" + money);

            tvAnswerTip.setVisibility(View.GONE);
            TextView textView = (TextView) findViewById(R.id.tv_result);
            textView.setVisibility(View.VISIBLE);
            if (isRight)
            {
                textView.setText("恭喜您答对了，获得¥" + money);
                Drawable drawableLeft = getResources().getDrawable(R.drawable.answer_success_icon);
                //为了让图片按照源比例显示
                drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
                textView.setCompoundDrawables(drawableLeft, null, null, null);
            }
            else
            {
                textView.setText("答错了，得到¥" + money + "的鼓励，再接再厉哦~");
                Drawable drawableLeft = getResources().getDrawable(R.drawable.answer_lose_icon);
                //为了让图片按照源比例显示
                drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
                textView.setCompoundDrawables(drawableLeft, null, null, null);
            }
            // Disabling both buttons keeps a second click from logging and rewarding the same
            // question twice.
            btnAnswer1.setEnabled(false);
            btnAnswer2.setEnabled(false);

            // The analytics record carries the video, the question and the chosen answer, while
            // requestDeviceAnswerLog separately sends only the answer id to the device answer log
            // endpoint.
            FormBody.Builder builder = DataStatisticsTools.getInstance(AnswerDialogActivity.this).getFormBodyBuilder();
            builder.add("video_id", String.valueOf(getIntent().getIntExtra(INTENT_VIDEOID, 0)));
            builder.add("video_name", getIntent().getStringExtra(INTENT_VIDEONAME));
            builder.add("question_id", String.valueOf(questionEntry.getId()));
            builder.add("question_content", questionEntry.getContent());
            builder.add("answer_id", String.valueOf(questionEntry.getAnswers().get((v.getId() == R.id.btn_answer1) ? 0 : 1).getId()));
            builder.add("answer_content", questionEntry.getAnswers().get((v.getId() == R.id.btn_answer1) ? 0 : 1).getContent());
            builder.add("is_right", isRight ? "1" : "0");
            DataStatisticsTools.getInstance(AnswerDialogActivity.this).dataStatistics(DataStatisticsTools.ANSWER_LOG, builder);
            requestDeviceAnswerLog(questionEntry.getAnswers().get((v.getId() == R.id.btn_answer1) ? 0 : 1).getId());

            // A one-shot one-second delay leaves the result text on screen before the activity
            // closes with RESULT_QUESTION_FINISH.
            new CountDownTimer(1000, 1000)
            {
                @Override
                public void onTick(long l, int percent)
                {

                }

                @Override
                public void onFinish()
                {
                    setResult(RESULT_QUESTION_FINISH);
                    AnswerDialogActivity.this.finish();
                }
            }.start();
        }
    };

    /**
     * The focused button grows to 1.4 times its size with a lighter text colour, and returns to
     * normal size and the darker colour when focus leaves.
     */
    private View.OnFocusChangeListener btnFocusListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View view, boolean hasFocus)
        {
            if (hasFocus)
            {
                scaleAnimRun(view, 1, 1.4f);
                ((Button) view).setTextColor(0xffd0b1fc);
            }
            else
            {
                scaleAnimRun(view, 1, 1);
                ((Button) view).setTextColor(0xff6e4e98);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // The back key closes the dialog as unanswered.
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_NO_ANSWER_QUESTION);
                finish();
                break;
            // Moving left from the second button, or right from the first, makes the target button
            // focusable before the default key handling runs, so the focus move can land on it;
            // the method then returns whatever the superclass returns.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (btnAnswer2.hasFocus())
                {
                    btnAnswer1.setFocusable(true);
                    btnAnswer1.setFocusableInTouchMode(true);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (btnAnswer1.hasFocus())
                {
                    btnAnswer2.setFocusable(true);
                    btnAnswer2.setFocusableInTouchMode(true);
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        setResult(RESULT_QUESTION_FINISH);
        finish();
    }

    /**
     * Animates the view's z property from start to end over 100 ms and copies each animated value
     * into both scale axes, so z and scale change together; a call with start 1 and end 1.4 leaves
     * the view at 1.4 times its size.
     */
    public void scaleAnimRun(final View view, float start, float end)
    {
        ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(view, "z", start, end).setDuration(100);
        scaleAnim.start();
        scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float cVal = (Float) animation.getAnimatedValue();
                view.setScaleX(cVal);
                view.setScaleY(cVal);
            }
        });
    }

    /**
     * Posts the chosen answer id; on a successful reply the returned reward is added to the fund
     * kept by PreferencesManager, and an ACTION_FUND_CHANGE broadcast tells listeners the fund
     * changed.
     */
    private void requestDeviceAnswerLog(int answerId)
    {
        LogUtil.i(TAG, "answer_id:" + answerId);
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        String requestUrl = DeviceUriUtil.getDevice_answer_log();
        RequestBody body = new FormBody.Builder().add("answer_id", String.valueOf(answerId)).build();

        client.post(requestUrl, body, new AsyncHttpClient.CallBack()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                ToastUtils.showToast("出错了~检查下网络吧");
                MobclickAgent.onEvent(AnswerDialogActivity.this, "exceptionHTTP");
            }

            @Override
            public void onSuccess(String responseStr, Headers headers, Response response)
            {
                LogUtil.i(TAG, "requestDeviceAnswerLog--" + responseStr);
                if (response.isSuccessful())
                {
                    Gson gson = new Gson();
                    Type type = new TypeToken<AnswerLogEntry>()
                    {
                    }.getType();
                    AnswerLogEntry answerLogEntry = gson.fromJson(responseStr, type);

                    // If the parsed reply has no answer data, the resulting exception is caught
                    // and printed, so neither the fund update nor the broadcast happens.
                    try
                    {
                        Intent intent = new Intent(Constants.ACTION_FUND_CHANGE);
                        int hasMoney = PreferencesManager.getInstance().getFund();
                        PreferencesManager.getInstance().setFund(hasMoney + answerLogEntry.getAnswersBean().getReward());
                        sendBroadcast(intent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Needs a question with at least two answers, since indexes 0 and 1 are read directly; each
     * button's tag stores that answer's isRight flag for onClick.
     */
    private void setViewData()
    {
        questionEntry = getIntent().getParcelableExtra(INTENT_QUESTION);
        tvQuestion.setText(questionEntry.getContent());
        List<QuestionEntry.AnswersBean> answersBeans = questionEntry.getAnswers();
        QuestionEntry.AnswersBean answersBean1 = answersBeans.get(0);
        QuestionEntry.AnswersBean answersBean2 = answersBeans.get(1);
        btnAnswer1.setText(answersBean1.getContent());
        btnAnswer1.setTag(answersBean1.isRight());
        btnAnswer2.setText(answersBean2.getContent());
        btnAnswer2.setTag(answersBean2.isRight());

        // The tip shows the best possible total: the first answer's reward if it is the right one,
        // otherwise the second's, plus the video reward, for example "¥2.0" for 150 and 50.
        String answerTip = "¥";
        float videoReward = getIntent().getIntExtra(INTENT_VIDEO_REWARD, 0) / (float) 100;
        if (answersBean1.isRight())
        {
            answerTip += (answersBean1.getReward() / (float) 100 + videoReward);
        }
        else
        {
            answerTip += (answersBean2.getReward() / (float) 100 + videoReward);
        }
        tvAnswerTip.setText(Html.fromHtml("答完题目最高可得到<font color=\"#7a3ad0\">" + answerTip + "</font>"));
        // With the always-show flag, no timer is created and the countdown area is made invisible
        // rather than gone, so the layout keeps its space.
        if (getIntent().getBooleanExtra(INTENT_IS_ALWAYS_SHOW, false))
        {
            findViewById(R.id.ll_countDown).setVisibility(View.INVISIBLE);
        }
        else
        {
            timer = new CountDownTimer(30 * 1000, 1000)
            {
                @Override
                public void onTick(long millisUntilFinished, int percent)
                {
                    // Whole seconds left, truncated, so 29500 ms shows "29".
                    tvCountDown.setText(String.valueOf(millisUntilFinished / 1000));
                }

                // When time runs out, the result reads as unanswered with only the video reward,
                // and the analytics record leaves out the answer fields before the activity closes
                // with RESULT_NO_ANSWER_QUESTION.
                @Override
                public void onFinish()
                {
                    btnAnswer1.setEnabled(false);
                    btnAnswer2.setEnabled(false);
                    tvAnswerTip.setVisibility(View.GONE);
                    TextView textView = (TextView) findViewById(R.id.tv_result);
                    textView.setVisibility(View.VISIBLE);
                    float videoRewar = getIntent().getIntExtra(INTENT_VIDEO_REWARD, 0) / (float) 100;
                    textView.setText("没有答题，得到¥" + videoRewar + "，答题能得到更多哦～");
                    setResult(RESULT_NO_ANSWER_QUESTION);
                    FormBody.Builder builder = DataStatisticsTools.getInstance(AnswerDialogActivity.this).getFormBodyBuilder();
                    builder.add("video_id", String.valueOf(getIntent().getIntExtra(INTENT_VIDEOID, 0)));
                    builder.add("video_name", getIntent().getStringExtra(INTENT_VIDEONAME));
                    builder.add("question_id", String.valueOf(questionEntry.getId()));
                    builder.add("question_content", questionEntry.getContent());
                    DataStatisticsTools.getInstance(AnswerDialogActivity.this).dataStatistics(DataStatisticsTools.ANSWER_LOG, builder);
                    AnswerDialogActivity.this.finish();
                }
            };
            tvToNextVideoTip.setText("30秒之内没有完成答题将自动切换到下一视频播放");
            timer.start();
            // The linear interpolator keeps the rotation animation loaded for iv_rotateView
            // turning at a constant speed.
            ImageView iv = (ImageView) findViewById(R.id.iv_rotateView);
            Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.view_rotate_anim);
            LinearInterpolator lin = new LinearInterpolator();
            rotateAnimation.setInterpolator(lin);
            iv.setAnimation(rotateAnimation);
            rotateAnimation.start();
        }
    }

    @Override
    public void finish()
    {
        LogUtil.i(TAG, "AnswerDialogActivity is finish.");
        // However the dialog closes, its countdown must not finish it again later.
        if (timer != null)
        {
            timer.pause();
        }
        super.finish();
    }
}
