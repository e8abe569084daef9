package readtv.ghs.tv.fragment;

/**
 * The lottery tab of MakeMoneyEntranceActivity and SpendActivity. It has no page of its own, so
 * it shows nothing and never holds focus.
 */
public class LotteryFragment extends BaseFragment {

    public static LotteryFragment newInstance() {
        return new LotteryFragment();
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
        return false;
    }

    @Override
    public boolean findNextTargetRight() {
        return false;
    }

    @Override
    public void scrollToPosition(int position) {

    }
}
