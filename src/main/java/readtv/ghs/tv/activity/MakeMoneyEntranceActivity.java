/*
 * Shows card, lottery and flow fragments in a ViewPager under a row of radio-button tabs built at
 * runtime, and keeps the tabs and the page in step both ways: a focused tab sets the page, and a
 * page change checks its tab. selectedIndex holds the current page and focusOnTabs whether focus
 * is on the tab row. onKeyDown uses both to route D-pad keys, letting the current fragment move
 * focus first and moving focus to the user-fund area or the selected tab only when the fragment
 * reports it could not.
 */
package readtv.ghs.tv.activity;

import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;

import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.adapter.HomeAdapter;
import readtv.ghs.tv.fragment.BaseFragment;
import readtv.ghs.tv.fragment.CardFragment;
import readtv.ghs.tv.fragment.FlowFragment;
import readtv.ghs.tv.fragment.LotteryFragment;
import readtv.ghs.tv.util.TitleController;
import readtv.ghs.tv.widget.MRadioGroup;

public class MakeMoneyEntranceActivity extends BaseActivity {
    private View rootView;
    ViewPager contentPager;
    MRadioGroup tabGroup;

    /**
     * Page i is the page that tab i opens.
     */
    private List<BaseFragment> pages = new ArrayList<>();
    private HomeAdapter pagerAdapter;

    /**
     * The order must match the pages added in initView: shopping card, lottery, flow.
     */
    private String[] tabTitles = new String[]{
            "购物卡",
            "送彩票",
            "抢流量",
    };
    /**
     * Current page index, set at start from the intent and afterwards by onPageSelected; onKeyDown
     * uses it to pick the fragment and the tab.
     */
    int selectedIndex;
    /**
     * Set when a tab gains focus or DOWN moves focus to the tabs; every UP press clears it.
     */
    boolean focusOnTabs;
    RelativeLayout userFundLayout;
    ImageView settingsImage;

    /**
     * index is both the tab's position in tabGroup and the page it opens. Gaining focus alone
     * switches the page and checks the tab, so moving along the row with the D-pad changes pages
     * without a click.
     */
    private void addTab(int index, String str) {
        RadioButton view = (RadioButton) LayoutInflater.from(this).inflate(R.layout.view_radio_button, null, false);
        view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        view.setText(str);
        view.setFocusable(true);
        view.setOnFocusChangeListener(new RadioButton.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    focusOnTabs = true;
                }
                if (hasFocus) {
                    contentPager.setCurrentItem(index);
                    ((RadioButton) v).setChecked(true);
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        view.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams((int) getResources().getDimension(R.dimen._220), ViewGroup.LayoutParams.MATCH_PARENT);
        params.rightMargin = (int) getResources().getDimension(R.dimen._30);
        params.leftMargin = (int) getResources().getDimension(R.dimen._30);

        tabGroup.addView(view, params);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_mack_money_entrance, null);

        setContentView(rootView);
        titleController = new TitleController(this);
        titleController.titleEntrust(findViewById(R.id.top_hint));
        contentPager = (ViewPager) rootView.findViewById(R.id.vp_content);
        tabGroup = (MRadioGroup) rootView.findViewById(R.id.rg_bottom);
        userFundLayout = (RelativeLayout) findViewById(R.id.user_fund);
        settingsImage = (ImageView) findViewById(R.id.home_img_setting);
        /**
         * 初始化tab导航选项
         */
        for (int i = 0; i < 3; i++) {
            String title = tabTitles[i];
            addTab(i, title);
        }
        // Pages are added in the same order as the tabs, so child i of tabGroup and page i match.
        pages.add(0, new CardFragment());
        pages.add(1, new LotteryFragment());
        pages.add(2, new FlowFragment());

        pagerAdapter = new HomeAdapter(getSupportFragmentManager(), pages);
        contentPager.setAdapter(pagerAdapter);

        // position must be 0, 1 or 2; outside that range getChildAt returns null and the tab below
        // cannot be checked.
        int position = getIntent().getIntExtra("position", 0);

        contentPager.setCurrentItem(position);
        // The page listener is added later (initListener), so the starting page and its tab are set here.
        selectedIndex = position;
        ((RadioButton) tabGroup.getChildAt(position)).setChecked(true);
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
            // The stored fund is divided by 100 for display, so 1250 becomes 12.5.
            balanceListener.onBalanceChanged(PreferencesManager.getInstance().getFund() / 100.0F);
        }
    }

    private BalanceListener balanceListener;

    public interface BalanceListener {
        void onBalanceChanged(float balance);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // UP moves focus to the user-fund area only when neither header view is focused,
                // focus is not on the tabs and findNextTargetUp returns false; because of the &&
                // order the fragment is asked only once the earlier conditions hold. Otherwise a
                // focused tab group loses focus.
                if (!(userFundLayout.isFocused() || settingsImage.isFocused())
                        && !focusOnTabs
                        && pages.size() != 0 && !pages.get(selectedIndex).findNextTargetUp()) {
                    userFundLayout.requestFocus();
                } else {
                    if (tabGroup.isFocused()) {
                        tabGroup.clearFocus();
                    }
                }
                // Cleared on every UP press, whichever branch ran.
                focusOnTabs = false;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // DOWN moves focus to the selected tab when neither header view is focused and the
                // fragment cannot move focus down itself.
                if (!(settingsImage.isFocused() || userFundLayout.isFocused())
                        && pages.size() != 0
                        && !pages.get(selectedIndex).findNextTargetDown()
                        ) {
                    tabGroup.getChildAt(selectedIndex).requestFocus();
                    focusOnTabs = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // LEFT and RIGHT go to the current fragment; their results are not used here.
                if (pages.size() != 0) {
                    pages.get(selectedIndex).findNextTargetLeft();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (pages.size() != 0) {
                    pages.get(selectedIndex).findNextTargetRight();
                }
                break;
        }
        // Every key is also passed to super.onKeyDown, whether or not a branch above acted.
        return super.onKeyDown(keyCode, event);
    }
}
