/*
 * Shows a panel of four buttons for opening welfare items, each of which plays a rewarded video.
 * initView reads the daily maximum from preferences and starts an asynchronous GET that fills the
 * welfares list from JSON. onResume reloads the remaining open count from preferences, displays it
 * and plays the entry animation, which focuses the first button. A click uses one chance, picks a
 * random welfare, saves the new count and starts VodVideoActivity; with no chances left it shows a
 * toast and closes the screen.
 */
package readtv.ghs.tv.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.Welfare;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.ToastUtils;

public class WelfareActivity extends BaseActivity implements View.OnClickListener , View.OnFocusChangeListener{

    public static final String DAY = "day";
    private ImageButton one,two,three,four;
    private TextView five,welfareCount;
    private RelativeLayout animWelfare;
    private Handler handler=new Handler();
    /**
     * Remaining opens held in memory; loaded from preferences in onResume and written back after
     * every successful open.
     */
    private int openChance;
    /**
     * Stays null until the GET succeeds, and after a failed request; judgeAndOpenWelfare ignores
     * clicks while it is null or empty.
     */
    private List<Welfare> welfares;
    private Gson gson=new Gson();
    private String welfareUri;
    private Animation animation;
    /**
     * Last welfare picked by getRandomWelfares; openWelfare and its delayed toast read this field
     * rather than a local copy.
     */
    private Welfare welfare;
    //判断活动是否隐藏
    public static boolean isBack=false;
    //时间的显示格式
    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");


    @Override
    public void initView() {
        setContentView(R.layout.activity_welfare);
        welfareCount= (TextView) findViewById(R.id.welfareCount);
        animWelfare= (RelativeLayout) findViewById(R.id.animWelfare);
        one= (ImageButton) findViewById(R.id.one);
        two= (ImageButton) findViewById(R.id.two);
        three= (ImageButton) findViewById(R.id.three);
        four= (ImageButton) findViewById(R.id.four);
        five= (TextView) findViewById(R.id.five);
        // Falls back to an empty string, so the label is blank when no maximum has been stored.
        String maxChance = PreferencesManager.getInstance().getString(VariantUriUtil.max_daily_draw_times, "");
        five.setText(maxChance);
        getWelfares();
    }
 //获取福袋列表
    private void getWelfares() {
        welfareUri = VariantUriUtil.getDraw_video_rule();
        // If the variant URI is empty, the rule URI is read from preferences under the
        // "draw_video_rule" key instead.
        if(StringUtil.isEmpty(welfareUri)){
            welfareUri = PreferencesManager.getInstance().getString("draw_video_rule", "");
        }
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        client.get(welfareUri, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The list is left unchanged here, so clicks do nothing until a later request
                // succeeds.
                ToastUtils.showToast("出错了~检查下网络吧!");
            }
            @Override
            public void onSuccess(String result, Headers headers, Response response) {
                Type type = new TypeToken<ArrayList<Welfare>>() {}.getType();
                // Replaces the whole list with the parsed JSON array.
                welfares= gson.fromJson(result, type);
            }
        });
    }
//进入获取福袋类型活动页面动画
    private void welfareComeIn() {
        // When isBack is set, welfare_out plays first, right_in starts 1 s later and focus reaches
        // the first button 1 s after that, 2 s in all. isBack is cleared at once, so the next
        // resume takes the plain path.
        if(isBack){
            animWelfare.startAnimation(AnimationUtils.loadAnimation(WelfareActivity.this, R.anim.welfare_out));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animation=AnimationUtils.loadAnimation(WelfareActivity.this, R.anim.right_in);
                    animWelfare.startAnimation(animation);
                    animWelfare.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            one.requestFocus();
                        }
                    },1000);
                }
            },1000);
            isBack=false;
        }else {
            animation=AnimationUtils.loadAnimation(WelfareActivity.this, R.anim.right_in);
            animWelfare.startAnimation(animation);
            animWelfare.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    one.requestFocus();
                }
            },1000);
        }
    }

    @Override
    public void initListener() {
        // Registers this activity as the click and focus listener on every direct child of
        // animWelfare; onClick acts only on the four button ids.
        for (int i=0;i<animWelfare.getChildCount();i++){
            animWelfare.getChildAt(i).setOnClickListener(this);
            animWelfare.getChildAt(i).setOnFocusChangeListener(this);
        }
    }
//进入福袋播放视频
    private void openWelfare(final int position) {
        Intent intent=new Intent(WelfareActivity.this,VodVideoActivity.class);
        intent.putExtra("video",welfare.getVideo());
        intent.putExtra("ruleId",welfare.getId());
        intent.putExtra("reward",welfare.getReward());
        // order is the button index, 0 to 3, as passed from onClick.
        intent.putExtra("order",position);
        startActivity(intent);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reward is divided by 100 as a float, so a reward of 250 shows 2.5.
                ToastUtils.showToast("观看视频结束后,将得到¥"+(welfare.getReward()/100f));
            }
        },2500);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The panel is hidden 3 s after launch, so welfareComeIn on the next resume slides
                // it back in.
                animWelfare.setVisibility(View.GONE);
            }
        },3000);
    }
//随机生成下标，从福袋列表中随机取一个福袋
    private Welfare getRandomWelfares() {
        // nextInt(size) returns an index from 0 to size-1; the caller has already ensured the list
        // is not empty.
        int i = new Random().nextInt(welfares.size());
        welfare = welfares.get(i);
        return welfare;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The count is refreshed before the animation so the label is current when the panel
        // appears.
        updateClickCount();
        welfareComeIn();
    }
//通过SP保存剩余开福袋的次数
    private void saveClickCount() {
        PreferencesManager.getInstance().saveInt(Constants.WELFARE_OPEN_CHANCE,openChance);
    }
	 //从SP读取剩余开福袋的次数并更新显示
    private void updateClickCount() {
        openChance=PreferencesManager.getInstance().getInt(Constants.WELFARE_OPEN_CHANCE, 0);
        setHint();
    }

    public void setHint(){
        welfareCount.setText(openChance +"");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.one:
                judgeAndOpenWelfare(0);
                break;
            case R.id.two:
                judgeAndOpenWelfare(1);
                break;
            case R.id.three:
                judgeAndOpenWelfare(2);
                break;
            case R.id.four:
                judgeAndOpenWelfare(3);
                break;
        }
    }

    private void judgeAndOpenWelfare(int position) {
        if(welfares==null||welfares.size()==0){
            return;
        }
        // Decrements first and then checks the result: a stored 1 becomes 0, which still opens. A
        // stored 0 becomes -1, is reset to 0 without being saved, and the screen closes after 1.5
        // s.
        openChance--;
        if(openChance>=0){
            welfare = getRandomWelfares();
            //每点击一次，减少可以开福袋机会
            saveClickCount();
            setHint();
            openWelfare(position);
        }else if(openChance<0){
            openChance=0;
            ToastUtils.showToast("今天的开福袋的机会已经用完了，明天再来哦~");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            },1500);
        }
    }

    //每个按钮上加上动效
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // A focused view gets the welfarefocus background and focus animation; losing focus
        // restores the plain background and welfare_state animation.
        if (hasFocus){
            v.setBackgroundResource(R.drawable.welfarefocus);
            v.startAnimation(AnimationUtils.loadAnimation(WelfareActivity.this, R.anim.focus_welfare_state));
        }else {
            v.setBackgroundResource(R.drawable.welfare);
            v.startAnimation(AnimationUtils.loadAnimation(WelfareActivity.this, R.anim.welfare_state));
        }
    }

}
