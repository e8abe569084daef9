/*
 * Shows four settings pages in a ViewPager under a row of tabs built in code, and keeps the two in
 * step: focusing or clicking a tab sets the page, selecting a page checks its tab, and checking a
 * tab pulls focus to it. currentPos mirrors the shown page and isRgFocus records whether focus is
 * on the tabs; onPageSelected and onKeyDown both read them. Before moving focus out of a page,
 * onKeyDown asks the current BaseFragment whether Up or Down can still go somewhere inside it.
 */
package readtv.ghs.tv.activity;

import android.support.v4.app.Fragment;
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

import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.R;
import readtv.ghs.tv.adapter.HomeAdapter;
import readtv.ghs.tv.fragment.AboutUsFragment;
import readtv.ghs.tv.fragment.AgreementFragment;
import readtv.ghs.tv.fragment.BaseFragment;
import readtv.ghs.tv.fragment.IssueFragment;
import readtv.ghs.tv.fragment.VersionFragment;
import readtv.ghs.tv.util.TitleController;
import readtv.ghs.tv.widget.MRadioGroup;

/**
 * Settings: the FAQ, agreement, about and version pages under a tab row, with the D-pad routing of
 * HomeActivity (tabs, page content, fund area and settings icon).
 */
public class SettingActivity extends BaseActivity {
    public static final String TAG = "SettingActivity";
    private ViewPager settingContainer;
    private MRadioGroup settingGroup;
    /**
     * True while focus is on the tab row, where it starts. A page change then keeps focus on the
     * tabs instead of moving it into the page.
     */
    private boolean isRgFocus = true;

    private ImageView imgSetting;
    private RelativeLayout fundLayout;
    /**
     * Index of the shown page, set on page selection and on tab focus; it indexes both fragments
     * and the tab children.
     */
    private int currentPos;

    /**
     * Indexes match the tab order built by addMenu. VersionFragment is a plain Fragment, so it has
     * no further focus targets of its own.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    public void initView() {
        setContentView(R.layout.activity_setting);
        titleController = new TitleController(this);
        titleController.titleEntrust(findViewById(R.id.top_hint));
        fundLayout = (RelativeLayout) findViewById(R.id.user_fund);
        imgSetting = (ImageView) findViewById(R.id.home_img_setting);
        settingContainer = (ViewPager) findViewById(R.id.setting_view_pager);
        // With four pages, a limit of 3 keeps every page alive from any position, so no page is
        // rebuilt while switching.
        settingContainer.setOffscreenPageLimit(3);
        settingGroup = (MRadioGroup) findViewById(R.id.setting_rg);
        imgSetting.clearFocus();

        addMenu(0, "常见问题");
        addMenu(1, "用户协议");
        addMenu(2, "关于我们");
        addMenu(3, "版本");

        // Positions must match the addMenu calls above, since page i is shown for tab i.
        fragments.add(0, IssueFragment.newInstance());
        fragments.add(1, AgreementFragment.newInstance());
        fragments.add(2, AboutUsFragment.newInstance());
        fragments.add(3, VersionFragment.newInstance());
        // Checking the first tab fires its onCheckedChanged, which requests focus, so the screen
        // opens with focus on that tab.
        View view = settingGroup.getChildAt(0);
        if (view != null) {
            ((RadioButton) view).setChecked(true);
        }
        settingContainer.setAdapter(new HomeAdapter(getSupportFragmentManager(), fragments));
    }

    @Override
    public void initListener() {
        settingContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Checking the new tab fires its onCheckedChanged, which requests focus for that
                // tab; the branch below then keeps that focus or moves it into the pager.
                currentPos = position;
                ((RadioButton) settingGroup.getChildAt(position)).setChecked(true);
                settingGroup.setSavePosition(position);
                if (isRgFocus) {
                    settingContainer.clearFocus();
                    imgSetting.clearFocus();
                    fundLayout.clearFocus();
                    settingGroup.getChildAt(position).requestFocus();
                } else {
                    settingGroup.clearFocus();
                    imgSetting.clearFocus();
                    fundLayout.clearFocus();
                    settingContainer.requestFocus();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Appends one tab to the group, so calls must go in position order. Gaining focus and clicking
     * both switch to this tab's page, so moving along the row with the D-pad flips pages; becoming
     * checked pulls focus to the tab and unchecking drops it.
     */
    private void addMenu(final int position, String menuName) {
        RadioButton radioButton = (RadioButton) LayoutInflater.from(this)
                .inflate(R.layout.view_radio_button, null, false);
        radioButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_VERTICAL
                | Gravity.CENTER_HORIZONTAL);
        radioButton.setText(menuName);
        radioButton.setFocusable(true);
        radioButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // If the page changes, onPageSelected runs and, while focus is on the tabs,
                    // asks for focus on this same tab again.
                    settingContainer.setCurrentItem(position);
                    currentPos = position;
                }
            }
        });
        radioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                settingContainer.setCurrentItem(position);
            }
        });
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    buttonView.requestFocus();
                } else {
                    buttonView.clearFocus();
                }
            }
        });
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                (int) getResources().getDimension(R.dimen._220),
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.rightMargin = (int) getResources().getDimension(R.dimen._30);
        params.leftMargin = (int) getResources().getDimension(R.dimen._30);
        settingGroup.addView(radioButton, params);
    }

    /**
     * The current page as a BaseFragment, or null for a page that has no focus targets of its own.
     */
    private BaseFragment currentPage() {
        // The size check covers an empty list; a null result makes onKeyDown treat the page as
        // having nowhere further to go.
        if (fragments.size() != 0 && fragments.get(currentPos) instanceof BaseFragment) {
            return (BaseFragment) fragments.get(currentPos);
        }
        return null;
    }

    /**
     * Every key ends in super.onKeyDown and its result is returned, so the routing here never
     * consumes a key by itself.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFragment page = currentPage();
        switch (keyCode) {
            // findNextTargetUp comes last in the short-circuit condition, so the page is asked
            // only when focus is in it; from the tabs, Up clears the group's own focus and does
            // nothing more here.
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up moves to the fund area only when the page has nothing further up.
                if (!fundLayout.isFocused() && !imgSetting.isFocused()
                        && isRgFocus == false
                        && (page == null || !page.findNextTargetUp())) {
                    fundLayout.requestFocus();
                } else {
                    if (settingGroup.isFocused()) {
                        settingGroup.clearFocus();
                    }
                }
                // Any Up leaves the tab state, so a later page change moves focus into the pager
                // instead of onto the tabs.
                isRgFocus = false;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // From the fund area or the settings icon, Down is not routed here.
                if (!imgSetting.isFocused() && !fundLayout.isFocused()) {
                    // With nothing further down in the page, focus drops to the current tab.
                    if (page == null || !page.findNextTargetDown()) {
                        settingGroup.getChildAt(currentPos).requestFocus();
                        // Apart from the starting value, only this path puts the screen back into
                        // the tab state.
                        isRgFocus = true;
                    }
                }
                break;
            // The page's return value for Left and Right is ignored.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (page != null) {
                    page.findNextTargetLeft();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (page != null) {
                    page.findNextTargetRight();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
