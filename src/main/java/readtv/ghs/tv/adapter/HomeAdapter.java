/*
 * Serves a fragment list owned by the caller to a ViewPager, with page i as element i; the list is
 * kept by reference, so later changes to it reach getItem without the pager being notified.
 */
package readtv.ghs.tv.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per fragment, in list order.
 */
public class HomeAdapter extends FragmentPagerAdapter {
    private List<? extends Fragment> fragments;

    public HomeAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
