package readtv.ghs.tv.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.TimeUtil;

/**
 * Quit screen opened by Back on the home screens. Confirm saves the exit time, which App reports
 * with the start time on the next start, and ends the app; cancel returns to the screen below.
 */
public class BackActivity extends BaseActivity implements View.OnClickListener {
    private SimpleDraweeView backBg;
    private Button btnConfirm;
    private Button btnCancel;

    @Override
    public void initView() {
        setContentView(R.layout.activity_back);
        backBg = (SimpleDraweeView) findViewById(R.id.back_bg);
        btnConfirm = (Button) findViewById(R.id.btn_back_confirm);
        btnCancel = (Button) findViewById(R.id.btn_back_cancel);
        String imgUri = VariantUriUtil.getQuit_bg_uri();
        if (StringUtil.isNullOrEmpty(imgUri)) {
            imgUri = PreferencesManager.getInstance().getString(VariantUriUtil.quit_bg_uri, "");
        }
        if (!StringUtil.isNullOrEmpty(imgUri)) {
            backBg.setImageURI(imgUri);
        }
        btnCancel.requestFocus();
    }

    @Override
    public void initListener() {
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back_confirm:
                // Same format as the start time App saves (network time, yyyy-MM-dd HH:mm:ss).
                PreferencesManager.getInstance().saveString(Constants.APP_EXIT_TIME,
                        TimeUtil.getInstance().getDateTime());
                for (Activity activity : new ArrayList<>(allActivity)) {
                    activity.finish();
                }
                // Like Back on the splash screen, quitting ends the whole process.
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case R.id.btn_back_cancel:
                finish();
                break;
        }
    }
}
