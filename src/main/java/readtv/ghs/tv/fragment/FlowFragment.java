/*
 * Shows the mobile-data grab campaign on a TV page and drives one buy button through a small state
 * machine held in currentState. A campaign request fills the notice list and the price and
 * megabyte text, then schedules handler messages for the campaign's start and end. A second
 * request for the device's own flow cards then decides whether the button means buy, earn, already
 * joined or sold out. setToBuyText turns the state into the button's label, and turnGoToBuy turns
 * it into the click action. The shared fields are only written from the HTTP callbacks, the
 * handler and the click and lifecycle methods.
 */
package readtv.ghs.tv.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.activity.MyFlowActivity;
import readtv.ghs.tv.activity.ToBuyFlowActivity;
import readtv.ghs.tv.activity.VideoActivity;
import readtv.ghs.tv.adapter.MyFlowMrvAdapter;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.CampaignEntry;
import readtv.ghs.tv.model.MobileDataRuleBean;
import readtv.ghs.tv.model.MyFlowCardEntry;
import readtv.ghs.tv.model.WiningEntry;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.util.UiUtils;
import readtv.ghs.tv.widget.FocusCardView;
import readtv.ghs.tv.widget.MRecyclerView;
import readtv.ghs.tv.widget.ScrollTextView;

/**
 * TV page for the mobile-data grab campaign. currentState holds the campaign state. It picks the
 * buy button's label in setToBuyText and what a click on flow_card1 does in turnGoToBuy.
 */
public class FlowFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {
    private View flowView;
    private HorizontalScrollView flowContent;
    private FocusCardView fcvMyFlowBox, flowCard1, flowCard2, flowCard3;
    /**
     * Filled by queryFlowStatus or turnMyFlow from the device flow-card request. It stays null
     * until one succeeds, and a non-successful response leaves the previous list in place.
     */
    private ArrayList<MyFlowCardEntry> myFlowList = null;
    private ScrollTextView rvWinning;
    /**
     * Stays -1 until a campaign response arrives. -1 matches no branch in setToBuyText or
     * turnGoToBuy, so before then the label is unchanged and a buy click does nothing.
     */
    private int currentState = -1;
    /**
     * Distinct codes for currentState. They are compared only with ==, so only their being
     * different matters.
     */
    private int CANBUY = 1, OUTTIME = 2, NOMONEY = 3, ALREADY_BUY = 4, NOCARD = 5,NO_EVENT=6;
    private MRecyclerView mrvNotice;
    private TextView tvMegabyte, tvNbLeft, tvPrice, tvToBuy;
    private LinearLayoutManager noticeLayoutManager;
    private CampaignEntry campaign;
    /**
     * Makes onResume skip its reload the first time, leaving the first load to setUserVisibleHint
     * and initmData.
     */
    private boolean isFirst = true;

    /**
     * Message what-codes for the delayed campaign start and end. Each message carries its
     * CampaignEntry in obj.
     */
    public static final int FLOW_START_DELAY = 0x14b;
    public static final int FLOW_END_DELAY = 0x14c;
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * the fragment. refreshStatus posts to it, and setUserVisibleHint(false) clears every pending
     * message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FLOW_START_DELAY:
                    refreshFlow(true, (CampaignEntry) msg.obj);
                    break;
                case FLOW_END_DELAY:
                    refreshFlow(false, (CampaignEntry) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };


    public static FlowFragment newInstance() {
        FlowFragment flowFragment = new FlowFragment();
        Bundle args = new Bundle();
        flowFragment.setArguments(args);
        return flowFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept and returned again when the fragment's view is recreated.
        // initView and initListener still run each time to rebind the fields and listeners.
        if (null == flowView) {
            flowView = inflater.inflate(R.layout.fragment_flow, null);
        }
        initView(flowView);
        initListener();

        return flowView;
    }


    private void initView(View view) {
        flowContent = (HorizontalScrollView) view.findViewById(R.id.flow_content);
        fcvMyFlowBox = (FocusCardView) view.findViewById(R.id.fcv_myFlowBox);
        flowCard1 = (FocusCardView) view.findViewById(R.id.flow_card1);
        flowCard2 = (FocusCardView) view.findViewById(R.id.flow_card2);
        flowCard3 = (FocusCardView) view.findViewById(R.id.flow_card3);
        // Card types 4 and 6 are passed on to FocusCardView as they stand.
        fcvMyFlowBox.setType(4);
        flowCard1.setType(6);
        flowCard2.setType(6);
        flowCard3.setType(4);
        tvMegabyte = (TextView) view.findViewById(R.id.tv_megabyte);
        tvNbLeft = (TextView) view.findViewById(R.id.tv_nb_left);
        tvPrice = (TextView) view.findViewById(R.id.tv_price);
        tvToBuy = (TextView) view.findViewById(R.id.tv_to_buy);
        rvWinning = (ScrollTextView) view.findViewById(R.id.rv_winning);
        mrvNotice = (MRecyclerView) view.findViewById(R.id.mrv_notice);
        mrvNotice.setBackgroundColor(Color.TRANSPARENT);
    }

    private void initListener() {
        fcvMyFlowBox.setOnClickListener(this);
        flowCard1.setOnClickListener(this);
        flowCard2.setOnClickListener(this);
        flowCard3.setOnClickListener(this);
        fcvMyFlowBox.setOnKeyListener(this);
        flowCard1.setOnKeyListener(this);
        flowCard2.setOnKeyListener(this);
        flowCard3.setOnKeyListener(this);

        fcvMyFlowBox.setOnFocusChangeListener(this);
        flowCard1.setOnFocusChangeListener(this);
        flowCard2.setOnFocusChangeListener(this);
        flowCard3.setOnFocusChangeListener(this);
    }

    /**
     * Builds a single scrolling text from the winners list, one masked phone number and megabyte
     * amount per entry. A failed request, an unsuccessful response or an empty list leaves the
     * previous text unchanged.
     */
    private void setWinningInfo() {
        AsyncHttpClient instance = AsyncHttpClient.getInstance();
        String url = VariantUriUtil.getMobile_data();
        instance.get(url, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onSuccess(String result, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    java.lang.reflect.Type type = new TypeToken<ArrayList<WiningEntry>>() {
                    }.getType();
                    StringBuilder stringBuilder = new StringBuilder();
                    ArrayList<WiningEntry> winingEntries = gson.fromJson(result, type);
                    if (winingEntries != null && winingEntries.size() > 0) {
                        for (int i = 0; i < winingEntries.size(); i++) {
                            int megabyte = winingEntries.get(i).getMegabyte();
                            String mobile = winingEntries.get(i).getMobile();
                            // mask the middle digits of the phone number
                            stringBuilder.append(mobile.substring(0, 3) + "****" + mobile.substring(7, 11) + "抢到" + megabyte + "M流量,");
                        }
                        rvWinning.setScrollText(stringBuilder.toString());
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.i("onresume---->");
        if (isFirst) {
            isFirst = false;
        } else {
            setNoticeAndBtnTextInfo(true);
            setWinningInfo();
        }
    }

    /**
     * Loads the campaign list and sets the notice, the display text and the state. The flag
     * parameter is not read. The first list entry is the campaign, and its id is saved as
     * current_rule_id for queryFlowStatus to compare against.
     */
    private void setNoticeAndBtnTextInfo(boolean flag) {
        AsyncHttpClient instance = AsyncHttpClient.getInstance();
        String url = VariantUriUtil.getMobile_data_rule();
        instance.get(url, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("网络异常~");
            }

            @Override
            public void onSuccess(String result, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    java.lang.reflect.Type type = new TypeToken<ArrayList<CampaignEntry>>() {
                    }.getType();
                    ArrayList<CampaignEntry> campaignEntries = gson.fromJson(result, type);
                    // An empty list means no campaign. The notice falls back to a fixed text, and
                    // the remaining-count text is hidden.
                    if (campaignEntries.size() == 0) {
                        currentState = NO_EVENT;
                        tvNbLeft.setVisibility(View.INVISIBLE);
                        String noticeStr = "抢流量活动正在准备中，请注意公告时间说明，先到先得哦," +
                                "每个电视ID每次抢活动只能购买一张流量卡,抢流量活动的最终解释权归阅视赚吧所有";
                        mrvNotice.setAdapter(new MyFlowMrvAdapter(getActivity(), noticeStr));
                        mrvNotice.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager
                                .VERTICAL, false));

                        // A placeholder entry fills the display. price 3000 shows as ¥30 after
                        // setShowInfo divides by 100, and megabyte shows as 500.
                        CampaignEntry entry = new CampaignEntry();
                        entry.setPrice(3000);
                        entry.setMegabyte(500);
                        setShowInfo(entry);

                        setToBuyText();
                    } else {
                        campaign = campaignEntries.get(0);
                        tvNbLeft.setVisibility(View.VISIBLE);
                        String description = campaign.getDescription();
                        mrvNotice.setAdapter(new MyFlowMrvAdapter(getActivity(), description));
                        mrvNotice.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager
                                .VERTICAL, false));
                        PreferencesManager.getInstance().saveString("current_rule_id",String.valueOf(campaign.getId()));
                        // Schedules the start and end messages for every entry, not just the first
                        // one. It calls setToBuyText before this round's state is decided below.
                        refreshStatus(campaignEntries);
                        // Inside the time window, the final state comes later from the
                        // asynchronous queryFlowStatus. Outside the window, OUTTIME is set and
                        // shown right away.
                        if (isInEvent(campaign)) {
                            setBuyBtnText(campaign);
                        } else {
                            setShowInfo(campaign);
                            currentState = OUTTIME;
                            setToBuyText();
                        }
                    }
                }
            }
        });
    }

    /**
     * Maps currentState to the button's label and colour. Any value not listed, such as the
     * initial -1, leaves the button as it is.
     */
    private void setToBuyText() {
        if (currentState == OUTTIME || currentState == NO_EVENT) {
            tvToBuy.setTextColor(Color.parseColor("#C3860A"));
            tvToBuy.setText("活动未开始");
        } else if (currentState == ALREADY_BUY) {
            tvToBuy.setTextColor(Color.parseColor("#C3860A"));
            tvToBuy.setText("已参加活动");
        } else if (currentState == NOCARD) {
            tvToBuy.setTextColor(Color.parseColor("#C3860A"));
            tvToBuy.setText("已抢光");
        } else if (currentState == NOMONEY) {
            tvToBuy.setTextColor(Color.parseColor("#5e319f"));
            tvToBuy.setText("去赚钱");
        } else if (currentState == CANBUY) {
            tvToBuy.setTextColor(Color.parseColor("#5e319f"));
            tvToBuy.setText("立即购买");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible reloads both requests. Becoming hidden drops every pending start or end
        // message, so no refresh fires while the page is off screen.
        if (isVisibleToUser) {
            initmData();
        } else {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void initmData() {
        LogUtil.i("需要刷新页面--->");
        setNoticeAndBtnTextInfo(false);
        setWinningInfo();
    }

    /**
     * Both bounds are strict. With start 10:00 and end 12:00, a web time of exactly 10:00 counts
     * as outside.
     */
    private boolean isInEvent(CampaignEntry campaign) {
        long webTime = TimeUtil.getInstance().getWebTimeLong();
        long start_at = TimeUtil.getInstance().webTime2Long(campaign.getStarts_at());
        long end_at = TimeUtil.getInstance().webTime2Long(campaign.getEnds_at());
        // Times come from TimeUtil's web clock, not from the device clock.
        return (webTime > start_at && webTime < end_at);
    }

    private void refreshStatus(ArrayList<CampaignEntry> campaignEntries) {
        for (int i = 0; i < campaignEntries.size(); i++) {
            long webTime = TimeUtil.getInstance().getWebTimeLong();
            long start_at = TimeUtil.getInstance().webTime2Long(campaignEntries.get(i).getStarts_at());
            long end_at = TimeUtil.getInstance().webTime2Long(campaignEntries.get(i).getEnds_at());
            // only schedule campaigns starting within the next 24 hours
            if (start_at - webTime <= 24 * 60 * 60 * 1000) {
                if (webTime < start_at) {
                    Message msg = Message.obtain();
                    msg.obj = campaignEntries.get(i);
                    msg.what = FLOW_START_DELAY;
                    // The delay is the time left until the start. For example, start_at - webTime
                    // = 3,600,000 ms fires the start refresh one hour later.
                    handler.sendMessageDelayed(msg, start_at - webTime);
                }
                // Each call posts new messages. Messages from earlier calls stay queued until
                // setUserVisibleHint(false) clears the handler.
                if (webTime < end_at) {
                    Message msg = Message.obtain();
                    msg.obj = campaignEntries.get(i);
                    msg.what = FLOW_END_DELAY;
                    handler.sendMessageDelayed(msg, end_at - webTime);
                }
                setToBuyText();
            }
        }
    }

    /**
     * 设置抢流量的显示信息与按钮状态
     */
    private void setBuyBtnText(CampaignEntry campaignEntry) {
        int price = campaignEntry.getPrice();
        int nbLeft = campaignEntry.getNb_left();
        setShowInfo(campaignEntry);
        queryFlowStatus(nbLeft, price);
    }

    /**
     * Price is integer-divided by 100, so 2550 shows as ¥25.
     */
    private void setShowInfo(CampaignEntry campaignEntry) {
        int price = campaignEntry.getPrice();
        int megabyte = campaignEntry.getMegabyte();
        int nbLeft = campaignEntry.getNb_left();
        tvMegabyte.setText(String.valueOf(megabyte));
        tvNbLeft.setText("剩余数量：" + nbLeft);
        tvPrice.setText("购买需要零钱¥" + price / 100);
    }

    /**
     * The checks run in order: stock first, then funds. With nbLeft 5, price 3000 and a fund of
     * 2000, the state is NOMONEY. With nbLeft 0, the state is NOCARD whatever the fund is.
     */
    public void setBuyState(int nbLeft, int price) {
        if (nbLeft <= 0) {
            currentState = NOCARD;
        } else if ((PreferencesManager.getInstance().getFund()) >= price) {
            currentState = CANBUY;
        } else {
            currentState = NOMONEY;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fcv_myFlowBox:
                turnMyFlow();
                break;
            case R.id.flow_card1:
                // The refresh is asynchronous, so turnGoToBuy acts on the state from the previous
                // response, not on this one.
                setNoticeAndBtnTextInfo(true);
                turnGoToBuy();
                break;
            case R.id.flow_card2:
                ToastUtils.showToast("请仔细查看活动说明");
                break;
            case R.id.flow_card3:
                ToastUtils.showToast("看看有没有你哦～");
                break;
            default:
                break;
        }
    }

    /**
     * Decides the state from the device's flow cards. A failure sets OUTTIME without updating the
     * label.
     */
    private void queryFlowStatus(final int nbLeft, final int price) {
        final AsyncHttpClient mClient = AsyncHttpClient.getInstance();
        String my_flow_url = DeviceUriUtil.getDavice_mobile_data();
        mClient.get(my_flow_url, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.i("faile----requestMyFlow-");
                currentState = OUTTIME;
            }

            @Override
            public void onSuccess(String result, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    java.lang.reflect.Type type = new TypeToken<ArrayList<MyFlowCardEntry>>() {
                    }.getType();
                    myFlowList = gson.fromJson(result, type);
                }

                if (myFlowList != null && myFlowList.size() > 0) {
                    int ruleid = -1;
                    // Only the last card in the list is checked.
                    MyFlowCardEntry flowCardBean = myFlowList.get(myFlowList.size() - 1);
                    MobileDataRuleBean mobileDataRule = flowCardBean.getMobile_data_rule();
                    if (null != mobileDataRule) {
                        ruleid = mobileDataRule.getId();
                    }
                    // A last card whose rule id equals the saved current_rule_id means this
                    // campaign was already bought. With saved "12", a card for rule 12 gives
                    // ALREADY_BUY, and rule 11 falls through to setBuyState. A card without a rule
                    // compares "-1".
                    if (!String.valueOf(ruleid).equals(PreferencesManager.getInstance().getString("current_rule_id",""))) {
                        setBuyState(nbLeft, price);
                    } else {
                        currentState = ALREADY_BUY;
                    }
                } else {
                    setBuyState(nbLeft, price);
                }
                setToBuyText();
            }
        });


    }

    /**
     * Runs from the handler. A start message re-queries the buy state, and an end message forces
     * OUTTIME.
     */
    private void refreshFlow(boolean isStart, CampaignEntry campaignEntry) {
        if (isStart) {
            setBuyBtnText(campaignEntry);
        } else {
            currentState = OUTTIME;
        }
        // On a start message this shows the current, older state at once. queryFlowStatus relabels
        // the button again when its response arrives.
        setToBuyText();
    }

    /**
     * With no cached cards, the click only fetches and caches them. The list screen opens on a
     * later click, once the list is non-empty.
     */
    public void turnMyFlow() {
        if (myFlowList == null || myFlowList.size() == 0) {
            final AsyncHttpClient mClient = AsyncHttpClient.getInstance();
            String my_flow_url = DeviceUriUtil.getDavice_mobile_data();
            mClient.get(my_flow_url, new AsyncHttpClient.CallBack() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil.i("faile----requestMyFlow-");
                }

                @Override
                public void onSuccess(String result, Headers headers, Response response) {
                    if (response.isSuccessful()) {
                        Gson gson = new Gson();
                        java.lang.reflect.Type type = new TypeToken<ArrayList<MyFlowCardEntry>>() {
                        }.getType();
                        myFlowList = gson.fromJson(result, type);

                        if (myFlowList == null || myFlowList.size() <= 0) {
                            ToastUtils.showToast("没有流量卡，赶快去抢~");
                        }

                    }
                }
            });
        } else {
            Intent intent = new Intent(getActivity(), MyFlowActivity.class);
            intent.putParcelableArrayListExtra("myFlowList", myFlowList);
            startActivity(intent);
        }

    }


    /**
     * Turns the state into an action. NOMONEY opens the video screen to earn funds, CANBUY opens
     * the purchase screen, and the other states only show a toast.
     */
    private void turnGoToBuy() {
        if (currentState == OUTTIME) {
            ToastUtils.showToast("请查看公告了解活动开始时间");
        } else if (currentState == ALREADY_BUY) {
            ToastUtils.showToast("已经参加活动，等待下一轮吧～");
        } else if (currentState == NOCARD) {
            ToastUtils.showToast("亲，真的抢光了，请等待下一轮吧～");
        } else if (currentState == NOMONEY) {
            startActivity(new Intent(getActivity(), VideoActivity.class));
        } else if (currentState == CANBUY) {
            startActivity(new Intent(getActivity(), ToBuyFlowActivity.class));
        } else if(currentState == NO_EVENT) {
            ToastUtils.showToast("请查看公告了解活动开始时间");
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus scales the card from 1.00 to 1.06, and losing focus scales it back.
        UiUtils.scaleAnimRun(v, hasFocus ? 1.00f : 1.06f, hasFocus ? 1.06f : 1.00f);
    }

    @Override
    public boolean findNextTargetDown() {
        return false;
    }

    @Override
    public boolean findNextTargetLeft() {
        return false;
    }

    @Override
    public boolean findNextTargetUp() {
        // Of the four direction checks here, only up returns true.
        return true;
    }

    @Override
    public boolean findNextTargetRight() {
        return false;
    }

    @Override
    public void scrollToPosition(int index) {

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Left on the first card scrolls the row back to its start, and right on the last card
        // scrolls toward the end. HorizontalScrollView.scrollTo clamps the offset to the
        // scrollable range.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            switch (v.getId()) {
                case R.id.flow_card1:
                    flowContent.scrollTo(0, 0);
                    break;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            switch (v.getId()) {
                case R.id.flow_card3:
                    flowContent.scrollTo(flowContent.getMeasuredWidth(), 0);
                    break;
            }
        }
        // Returning false lets the normal focus movement handle the key after the scroll.
        return false;
    }


}
