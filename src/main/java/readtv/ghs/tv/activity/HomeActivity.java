/*
 * Home screen driven by a TV remote: a ViewPager holds three fragments, and a custom radio group
 * holds three matching tabs, with tab index i paired with fragment index i. Focusing or clicking a
 * tab moves the pager, and selecting a page checks the tab and then gives focus either to the tab
 * row or to the pager. The choice depends on isRgFocus, which onKeyDown sets when the current
 * fragment can move no further down and clears on DPAD_UP. The screen also schedules the sign-in
 * dialog, shows a one-time guide popup, and forwards fund changes to a registered listener in
 * yuan.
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
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.adapter.HomeAdapter;
import readtv.ghs.tv.fragment.BaseFragment;
import readtv.ghs.tv.fragment.CardFragment;
import readtv.ghs.tv.fragment.EarnFragment;
import readtv.ghs.tv.fragment.FlowFragment;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.QrActivityPushUtil;
import readtv.ghs.tv.util.TitleController;
import readtv.ghs.tv.variant.Variant;
import readtv.ghs.tv.widget.MRadioGroup;
import readtv.ghs.tv.widget.SignInDialog;
import readtv.ghs.tv.widget.SignInSuccessDialog;

public class HomeActivity extends BaseActivity implements
		SignInDialog.PostiveListener {
	public static final String TAG = "HomeActivity";
	private HomeAdapter homeAdapter;
	private ViewPager homeContainer;
	private MRadioGroup homeGroup;
	/**
	 * True after DPAD_DOWN moved focus onto the tab row, false after any DPAD_UP; it steers focus
	 * and scroll targets in onPageSelected.
	 */
	private boolean isRgFocus;

	private ImageView imgSetting;
	private RelativeLayout fundLayout;
	/**
	 * Index into fragments of the page on screen; onKeyDown uses it to pick which fragment handles
	 * the key.
	 */
	private int currentPos;
	private SignInDialog signInDialog;
	private SignInSuccessDialog signInSuccessDialog;
	public static final String DAY = "day_time";

	public interface OnFundChangeListener {
		public void onFundChange(float fund);
	}

	private OnFundChangeListener onFundChangeListener;

	private ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();

	/**
	 * Passed with the DAY key to the sign-in dialog's compareNowAndRecord when the window
	 * attaches.
	 */
	private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * True only between onResume and onPause.
	 */
	public boolean isLife = false;

	@Override
	public void initView() {

		setContentView(R.layout.activity_home);
		titleController = new TitleController(this);
		titleController.titleEntrust(findViewById(R.id.top_hint));
		fundLayout = (RelativeLayout) findViewById(R.id.user_fund);
		imgSetting = (ImageView) findViewById(R.id.home_img_setting);
		homeContainer = (ViewPager) findViewById(R.id.home_view_pager);
		// With three pages, a limit of 2 keeps every fragment alive, so the index-based fragment
		// calls in this class reach created pages.
		homeContainer.setOffscreenPageLimit(2);
		homeGroup = (MRadioGroup) findViewById(R.id.home_rg);
		imgSetting.clearFocus();
		signInDialog = new SignInDialog(this);
		signInSuccessDialog = new SignInSuccessDialog(this);
		signInDialog.setPostiveListener(this);

		// Tabs are added in the same order as fragments so that child index, page index and
		// fragment index all agree.
		addMenu(0, "来赚钱");
		addMenu(1, "购物卡");
		addMenu(2, "抢流量");
		// handler is a field initializer, so it already exists when this runs. The rule request is
		// delayed by one second after view setup.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				signInDialog.getSignInRule();
			}
		}, 1 * 1000); // 延时1秒

		fragments.add(0, EarnFragment.newInstance());
		fragments.add(1, CardFragment.newInstance());
		fragments.add(2, FlowFragment.newInstance());
		// Checking the first tab fires its checked listener, which requests focus for it.
		View view = homeGroup.getChildAt(0);
		if (view != null) {
			((RadioButton) view).setChecked(true);
		}
		homeAdapter = new HomeAdapter(getSupportFragmentManager(), fragments);
		homeContainer.setAdapter(homeAdapter);

		Variant.getInstance().onCreate(this);
		QrActivityPushUtil.from(this).checkQrReward();

	}

	@Override
	public void initListener() {

		homeContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Returning from page 2 to page 1 repositions fragment 1: 0 when the tab row has
				// focus, otherwise 100.
				if (currentPos == 2 && position == 1) { // 流量--购物卡
					fragments.get(position).scrollToPosition(
							isRgFocus ? 0 : 100);
				}
				currentPos = position;

				// Landing on page 1 also repositions fragment 0 by the same rule.
				if (position == 1) {
					if (isRgFocus) {
						fragments.get(0).scrollToPosition(0);
					} else {
						fragments.get(0).scrollToPosition(100);
					}
				}
				((RadioButton) homeGroup.getChildAt(position)).setChecked(true);
				homeGroup.setSavePosition(position);
				// Focus follows isRgFocus: the matching tab when the user is on the tab row,
				// otherwise the pager. The other focusable areas are cleared first.
				if (isRgFocus) {
					homeContainer.clearFocus();
					imgSetting.clearFocus();
					fundLayout.clearFocus();
					homeGroup.getChildAt(position).requestFocus();
				} else {
					homeGroup.clearFocus();
					imgSetting.clearFocus();
					fundLayout.clearFocus();
					homeContainer.requestFocus();
				}
				// The event carries the tab label. Any exception is logged so an analytics failure
				// never stops the page switch.
				try {

					MobclickAgent.onEvent(HomeActivity.this, "categoryName", ""
							+ ((RadioButton) homeGroup.getChildAt(position))
									.getText());// 标志打开首页栏目
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.i(TAG, "exception--pageselect MobclickAgent");
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus gain; showGuideFloatingLayer checks a saved flag, so the guide
		// appears only once.
		if(hasFocus){
			showGuideFloatingLayer();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	/**
	 * Builds the tab for one page index; the index captured by the listeners must match that
	 * page's fragment.
	 */
	private void addMenu(final int position, String menuName) {

		RadioButton radioButton = (RadioButton) LayoutInflater.from(this)
				.inflate(R.layout.view_radio_button, null, false);
		radioButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_VERTICAL
				| Gravity.CENTER_HORIZONTAL);
		radioButton.setText(menuName);
		radioButton.setFocusable(true);
		// Focus alone switches pages, so moving across tabs with the D-pad flips pages without a
		// click.
		radioButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					homeContainer.setCurrentItem(position);
					currentPos = position;
				}
			}
		});
		radioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				homeContainer.setCurrentItem(position);
			}
		});
		// Ties focus to the checked state, so checking a tab from onPageSelected also focuses it.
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
		homeGroup.addView(radioButton, params);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			// Jumps up to the fund area only when neither header item has focus, the tab row is
			// inactive, and the current fragment reports it cannot move further up.
			if (!fundLayout.isFocused() && !imgSetting.isFocused()
					&& isRgFocus == false && fragments.size() != 0
					&& !fragments.get(currentPos).findNextTargetUp()) {
				fundLayout.requestFocus();
			} else {
				if (homeGroup.isFocused()) {
					homeGroup.clearFocus();
				}
			}
			// Any UP press leaves the tab row state, whichever branch ran.
			isRgFocus = false;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Moves down onto the current tab only when the fragment reports it cannot move
			// further down, and marks the tab row active.
			if (!imgSetting.isFocused() && !fundLayout.isFocused()) {
				if (fragments.size() != 0) {
					if (!fragments.get(currentPos).findNextTargetDown()) {
						homeGroup.getChildAt(currentPos).requestFocus();
						isRgFocus = true;
					}
				}
			}

			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Left and right are delegated to the current fragment; its result is ignored.
			if (fragments.size() != 0) {
				fragments.get(currentPos).findNextTargetLeft();
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (fragments.size() != 0) {
				fragments.get(currentPos).findNextTargetRight();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		signInDialog.compareNowAndRecord(dayFormat, DAY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isLife = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isLife = false;
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, BackActivity.class);
		startActivity(intent);
		LogUtil.d(TAG, "onBackPressed");
	}

	@Override
	public void fundChange() {
		super.fundChange();
		if (onFundChangeListener != null) {
			// The stored fund is in cents, so 1234 is reported as 12.34.
			onFundChangeListener.onFundChange(PreferencesManager.getInstance()
					.getFund() / 100f);
		}
	}

	public void setOnFundChangeListener(OnFundChangeListener onFundChangeListener) {
		this.onFundChangeListener = onFundChangeListener;
	}

	@Override
	public void onPostiveClick() {
		// Confirming the sign-in dialog hides it and starts the success dialog's own rule request.
		signInDialog.hidePop();
		signInSuccessDialog.getSignInRule();
	}
	
	
	/**
	 * Created during construction on the UI thread; it only serves the one-second delayed sign-in
	 * request.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Full-screen popup that steps through three guide images on clicks. The shown flag is saved
	 * right after display, so closing it early still counts as shown.
	 */
	public void showGuideFloatingLayer(){
		if(!PreferencesManager.getInstance().getBoolean("GuideIsShowed", false)){
			final PopupWindow popupWindow = new PopupWindow(this);

			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.setAnimationStyle(R.style.PopupAnimation);
			View view = LayoutInflater.from(this).inflate(R.layout.guide_layout, null);
			ImageView ivGuide = (ImageView)view.findViewById(R.id.iv_content);
			ivGuide.setImageDrawable(getResources().getDrawable(R.drawable.guide1));
			view.setOnClickListener(new View.OnClickListener() {
				// Click counter: the first click shows guide2, the second shows guide3, and the
				// third closes the popup.
				int i = 0;
				@Override
					public void onClick(View v) {
					if(i == 0){
						ImageView ivGuide = (ImageView)v.findViewById(R.id.iv_content);
						ivGuide.setImageDrawable(getResources().getDrawable(R.drawable.guide2));
					}else if(i==1){
						ImageView ivGuide = (ImageView)v.findViewById(R.id.iv_content);
						ivGuide.setImageDrawable(getResources().getDrawable(R.drawable.guide3));
					}else{
						popupWindow.dismiss();
					}
					i++;
					}
			});
			view.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch(keyCode){
					case KeyEvent.KEYCODE_BACK:
						popupWindow.dismiss();
						break;
					}
					// Returning false leaves the key unconsumed after back dismisses the popup.
					return false;
				}
			});
			popupWindow.setContentView(view);
			popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			PreferencesManager.getInstance().saveBoolean("GuideIsShowed", true);
		}
		
	}
}
