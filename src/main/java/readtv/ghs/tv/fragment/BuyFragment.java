/*
 * Inflates the fragment_buy layout and adds no behaviour of its own. The init hooks have empty
 * bodies, and every focus query answers false, so the host never sees a move out of this fragment.
 */
package readtv.ghs.tv.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import readtv.ghs.tv.R;

public class BuyFragment extends BaseFragment{
    /**
     * An empty Bundle is attached, so getArguments returns non-null.
     */
    public static BaseFragment newInstance(){
        BuyFragment fragment = new BuyFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parent is null, so the layout root's layout_ attributes are not resolved against a
        // container.
        View view = inflater.inflate(R.layout.fragment_buy, null);
        initView();
        initListener();
        return view;
    }

    public void initView() {

    }

    public void initListener() {

    }

    @Override
    protected void initData() {

    }

    /**
     * Every direction reports no next target.
     */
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
        return false;
    }

    @Override
    public boolean findNextTargetRight() {
        return false;
    }

    @Override
    public void scrollToPosition(int topPost) {

    }
}
