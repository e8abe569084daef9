package readtv.ghs.tv.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the pages hosted in a ViewPager (HomeActivity, SettingActivity). The host asks the
 * current page where D-pad focus can still go before it moves focus to the tabs or the title bar.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * @return true if focus can still move down inside this page
     */
    public abstract boolean findNextTargetDown();

    public abstract boolean findNextTargetLeft();

    /**
     * @return true if focus can still move up inside this page
     */
    public abstract boolean findNextTargetUp();

    public abstract boolean findNextTargetRight();

    /**
     * 100 stands for the last item.
     */
    public abstract void scrollToPosition(int position);

    protected void initData() {

    }
}
