package readtv.ghs.tv.activity;

import readtv.ghs.tv.BaseActivity;

/**
 * Opened by Right on SpendActivity's last tab. It has no content; Back returns.
 */
public class FocusSpellActivity extends BaseActivity {

    @Override
    public void initView() {

    }

    @Override
    public void initListener() {

    }
}
