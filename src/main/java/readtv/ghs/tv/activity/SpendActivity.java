/*
 * Hosts card, lottery and flow fragments in a ViewPager under a runtime-built row of radio-button
 * tabs, and routes D-pad keys between the fragments, the tabs and the header views. A tab is
 * focusable only while checked, so DOWN from a page lands on the selected tab; LEFT pressed
 * outside the tabs makes even that tab unfocusable until DOWN restores it. tabFocused and
 * selectedIndex are shared by the tab listeners, the page listener and onKeyDown. initView also
 * registers the activity with EventDispatcher and starts a user-info load, Back opens
 * HomeActivity, and RIGHT on the third page with tabFocused set opens FocusSpellActivity.
 */
package readtv.ghs.tv.activity;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import readtv.ghs.tv.App;
import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.adapter.HomeAdapter;
import readtv.ghs.tv.event.EventDispatcher;
import readtv.ghs.tv.fragment.BaseFragment;
import readtv.ghs.tv.fragment.CardFragment;
import readtv.ghs.tv.fragment.FlowFragment;
import readtv.ghs.tv.fragment.LotteryFragment;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.util.TitleController;
import readtv.ghs.tv.widget.MRadioGroup;

public class SpendActivity extends BaseActivity {
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    ViewPager contentPager;
    MRadioGroup tabGroup;
    /**
     * Page i belongs to tab i; both lists are filled in the same order in initView.
     */
    ArrayList<BaseFragment> pages = new ArrayList<>();
    String[] tabTitles = new String[]{
            "购物卡",
            "送彩票",
            "抢流量",
    };
    ImageView settingsImage;
    private HomeAdapter pagerAdapter;
    String todayDate;

    RelativeLayout userFundLayout;
    /**
     * Current page, set from the intent at start and then by onPageSelected; onKeyDown uses it to
     * pick the fragment and the tab.
     */
    int selectedIndex;
    int lastIndex;

    /**
     * Static, so one value is shared by all instances and outlives any single activity. Set when a
     * tab gains focus or DOWN moves focus to the tabs, and cleared by every UP.
     */
    public static boolean tabFocused;

    private Handler handler = new Handler();

    /**
     * Focus and click both switch the page to i; the page listener then checks the tab.
     */
    private void addTab(final int i, String str) {
        RadioButton view = (RadioButton) LayoutInflater.from(this).inflate(R.layout.view_radio_button, null, false);
        view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        view.setText(str);
        view.setFocusable(true);
        view.setOnFocusChangeListener(new RadioButton.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tabFocused = true;
                    contentPager.setCurrentItem(i);
                }
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentPager.setCurrentItem(i);
            }
        });

        view.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a checked tab can take focus: checking makes it focusable and unchecking
                // makes it unfocusable.
                buttonView.setFocusable(isChecked);
            }
        });

        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams((int) getResources().getDimension(R.dimen._220), ViewGroup.LayoutParams.MATCH_PARENT);
        params.rightMargin = (int) getResources().getDimension(R.dimen._30);
        params.leftMargin = (int) getResources().getDimension(R.dimen._30);

        tabGroup.addView(view, params);
    }

    private BalanceListener balanceListener;

    /**
     * Holds one listener for fundChange; a later call replaces the earlier one, and null removes
     * it.
     */
    public void setBalanceListener(BalanceListener balanceListener) {
        this.balanceListener = balanceListener;
    }

    public interface BalanceListener {
        void onBalanceChanged(float balance);
    }


    @Override
    public void initView() {
        setContentView(R.layout.activity_home);
        titleController = new TitleController(this);
        titleController.titleEntrust(findViewById(R.id.top_hint));
        userFundLayout = (RelativeLayout) findViewById(R.id.user_fund);
        settingsImage = (ImageView) findViewById(R.id.home_img_setting);
        contentPager = (ViewPager) findViewById(R.id.home_view_pager);
        // With three pages, a limit of two keeps all three attached whichever page is current.
        contentPager.setOffscreenPageLimit(2);

        tabGroup = (MRadioGroup) findViewById(R.id.home_rg);

        settingsImage.clearFocus();

        //对tab导航的增加
        for (int i = 0; i < 3; i++) {
            String title = tabTitles[i];
            addTab(i, title);
        }
        //对各fragment进行添加
        pages.add(0, CardFragment.newInstance());
        pages.add(1, LotteryFragment.newInstance());
        pages.add(2, FlowFragment.newInstance());

        //初始化第一个焦点状态
        if (tabGroup.getChildAt(0) != null) {
            ((RadioButton) tabGroup.getChildAt(0)).setChecked(true);
            // Tab 0 is checked first, which makes it focusable; the tab for the intent's position
            // is checked again below.
            tabFocused = true;
        }


        pagerAdapter = new HomeAdapter(getSupportFragmentManager(), pages);
        contentPager.setAdapter(pagerAdapter);
        todayDate = TimeUtil.getInstance().getDay();
        // register event
        EventDispatcher.getInstance().register(this);

        App.getCurrentApp().loadUserInfo();

        // position must be 0, 1 or 2; it chooses the starting page and the tab that is checked and
        // focused.
        int position = getIntent().getIntExtra("position", 0);

        contentPager.setCurrentItem(position);
        // The page listener is added later (initListener), so the starting page and its tab are set here.
        selectedIndex = position;
        ((RadioButton) tabGroup.getChildAt(position)).setChecked(true);
        // The tab was checked just before, and that made it focusable; an unchecked tab is
        // unfocusable and could not take this focus.
        tabGroup.getChildAt(position).requestFocus();
    }

    @Override
    public void initListener() {
        contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            //点击换页时候间接调用这个方法
            @Override
            public void onPageSelected(int position) {

                // Keeps selectedIndex and the checked tab in step whatever changed the page.
                selectedIndex = position;
                RadioButton childAt = (RadioButton) tabGroup.getChildAt(position);
                if (childAt != null)
                    childAt.setChecked(true);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
    }

    //刷新用户资金
    @Override
    public void fundChange() {
        super.fundChange();

        if (balanceListener != null) {
            // The stored fund is divided by 100 for display, so 1999 becomes 19.99.
            balanceListener.onBalanceChanged(PreferencesManager.getInstance().getFund() / 100.0F);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back does not finish this activity; HomeActivity
        // is started on top of it.
        startActivity(new Intent(this, HomeActivity.class));
        LogUtil.i("HomeActivity", "onBackPressed");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // UP moves focus to the user-fund area only when neither header view is focused,
                // tabFocused is false and the fragment's findNextTargetUp returns false; otherwise
                // a focused tab group loses focus.
                if (!userFundLayout.isFocused()
                        && !settingsImage.isFocused()
                        && !tabFocused
                        && pages.size() != 0
                        && !pages.get(selectedIndex).findNextTargetUp()) {
                    userFundLayout.requestFocus();
                } else {
                    if (tabGroup.isFocused()) {
                        tabGroup.clearFocus();
                    }
                }
                // Cleared on every UP press, whichever branch ran.
                tabFocused = false;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!settingsImage.isFocused()
                        && !userFundLayout.isFocused()
                        && pages.size() != 0
                        && !pages.get(selectedIndex).findNextTargetDown()
                        ) {
                    // The tab is made focusable before requestFocus, because LEFT outside the tab
                    // row may have made it unfocusable.
                    tabGroup.getChildAt(selectedIndex).setFocusable(true);
                    tabGroup.getChildAt(selectedIndex).requestFocus();
                    tabFocused = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (pages.size() != 0) {
                    pages.get(selectedIndex).findNextTargetLeft();
                }
                // LEFT pressed with focus outside the tab row makes the selected tab unfocusable;
                // DOWN makes it focusable again.
                if (!tabFocused) {
                    tabGroup.getChildAt(selectedIndex).setFocusable(false);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (pages.size() != 0) {
                    pages.get(selectedIndex).findNextTargetRight();
                }

                // RIGHT on the third page while tabFocused is set opens FocusSpellActivity after
                // 100 ms, after the fragment and the base class have handled the key.
                if (selectedIndex == 2 && tabFocused) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent(SpendActivity.this, FocusSpellActivity.class);

                            startActivity(intent);
                        }
                    }, 100);
                }

                break;
        }
        // Every key is also passed to super.onKeyDown, whether or not a branch above acted.
        return super.onKeyDown(keyCode, event);
    }
}
