/*
 * Shows a splash image, then opens HomeActivity after a two-second delay. The image address comes
 * from the variant settings. When App.hasLoadVariant is still false, the screen registers
 * launchReceiver and waits for the ACTION_VARIANT_LOAD broadcast before calling launchReceive;
 * otherwise it calls launchReceive at once. onStop unregisters the receiver, and Back ends the
 * whole process.
 */
package readtv.ghs.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import readtv.ghs.tv.App;
import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.StringUtil;

/**
 * 启动页
 */
public class SplashActivity extends BaseActivity {
    private Handler handler = new Handler();
    private SimpleDraweeView splashImg;
    /**
     * Bridges the variant-load broadcast to launchReceive for the case where variants were not
     * ready in initView.
     */
    private BroadcastReceiver launchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            launchReceive();
        }
    };

    @Override
    public void initView() {
        setContentView(R.layout.activity_splash);
        splashImg = (SimpleDraweeView) findViewById(R.id.splash_img);
        // The placeholder is stretched to fill the view and shows until the remote image is set
        // and loaded.
        splashImg.getHierarchy()
                .setPlaceholderImage(getResources().getDrawable(R.drawable.splash_place_img), ScalingUtils.ScaleType.FIT_XY);
        if (!App.hasLoadVariant) {
            IntentFilter launchFilter = new IntentFilter(Constants.ACTION_VARIANT_LOAD);
            registerReceiver(launchReceiver, launchFilter);
        } else {
            launchReceive();
        }
    }

    @Override
    public void initListener() {

    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // The flag is already set by the time the broadcast arrives, so the receiver is
            // unregistered unconditionally. The catch absorbs the exception unregisterReceiver
            // throws for a receiver that is not registered.
            unregisterReceiver(launchReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Kills the app process right after finishing, so Back on this screen exits the app
        // outright rather than only closing the screen.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void launchReceive() {
        String imgUri = VariantUriUtil.getSplash_uri();
        if (StringUtil.isNullOrEmpty(imgUri)) {
            // Falls back to the last address stored in preferences under the same key name.
            imgUri = PreferencesManager.getInstance().getString(VariantUriUtil.splash_uri,"");
        }
        splashImg.setImageURI(imgUri);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(SplashActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);
    }
}
