/*
 * Shows a playback progress bar in an unfocusable popup at the bottom of an Activity, with a
 * title, total time and current time. D-pad left and right pick a seek target in growing steps.
 * createSeekBar shows or hides the bar, refreshSeekBar follows playback, keyDown handles each
 * press, and keyUp commits the target as the current position. Times are in milliseconds and bar
 * progress is in thousandths of maxDuration. A Handler runnable hides the bar 6 seconds after the
 * last interaction, and SeekBarChangeListener receives positions converted back to milliseconds.
 */
package readtv.ghs.tv.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.R;
import readtv.ghs.tv.util.StringUtil;

public class VideoSeekBar implements PopupWindow.OnDismissListener {

    private Context context;
    private View view;
    private Handler handler = new Handler();

    private PopupWindow popupWindow;

    private RelativeLayout.LayoutParams seekToPosLp;

    private SeekBar seekBar;
    private TextView tvMaxDuration;
    private TextView tvCurrentPos;
    private TextView tvTitle;
    private TextView tvSeekToPos;
    private int maxDuration;
    private String videoName;
    private int currentPos;
    private int seekToPos;
    /**
     * Last playback position in thousandths of maxDuration; createSeekBar restores it when the bar
     * is shown again.
     */
    private int progress = 0;
    /**
     * True from keyDown to keyUp while the bar is visible; while it is set, the target-time label
     * is visible.
     */
    private boolean isHandleSeekBar;

    /**
     * Step per D-pad press, in milliseconds, shared by every instance because it is static.
     * keyDown doubles it while it is below 30 s, giving 10 s, 20 s and then 40 s, and keyUp resets
     * it.
     */
    private static int SEEK_LENGTH = 10 * 1000;

    private SeekBarChangeListener seekBarChangeListener;

    private boolean isVisible;

    public VideoSeekBar(Context context) {
        this.context = context;
        initView();
    }

    private void initView() {
        if (view == null) {
            view = View.inflate(context, R.layout.widget_player_seekbar, null);
            seekBar = (SeekBar) view.findViewById(R.id.widget_player_seekbar);
            tvMaxDuration = (TextView) view.findViewById(R.id.tv_seekbar_duration);
            tvTitle = (TextView) view.findViewById(R.id.widght_seekbar_title);
            tvCurrentPos = (TextView) view.findViewById(R.id.tv_seekbar_position);
            tvSeekToPos = (TextView) view.findViewById(R.id.seekbar_position);
            seekToPosLp = (RelativeLayout.LayoutParams) tvSeekToPos.getLayoutParams();

            // The height comes from a dimension resource. The popup is left unfocusable so that
            // the activity's window keeps key input.
            popupWindow = new PopupWindow(view, RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) context.getResources().getDimension(R.dimen._160), true);
            popupWindow.setFocusable(false);
        }
        initListener();
    }

    /**
     * When hidden, this shows the bar at the bottom with the stored progress and the target label
     * hidden, arms the 6-second hide and fills in the duration text. When visible, it dismisses
     * the bar instead. The context must be an Activity.
     */
    public void createSeekBar(int maxDuration, String videoName) {
        this.maxDuration = maxDuration;
        this.videoName = videoName;
        if (!isVisible) {
            isVisible = true;
            seekBar.setProgress(progress);
            tvSeekToPos.setVisibility(View.INVISIBLE);
            popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM,
                    0, 0);
            hideSeekBarDelayed();
            setMaxDuration(maxDuration);
        } else {
            popupWindow.dismiss();
            isVisible = false;
        }
    }

    public void initListener() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hideSeekBarDelayed();
                if (seekBarChangeListener != null) {
                    // Converts progress back to milliseconds; for example, progress 250 on a
                    // 120000 ms video reports 30000 ms.
                    seekBarChangeListener.onSeekBarPos((int) (seekBar.getProgress() * 1.0f / 1000f * maxDuration));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBarChangeListener != null) {
                    seekBarChangeListener.onSeekBarPos((int) (seekBar.getProgress() * 1.0f / 1000f * maxDuration));
                }
            }
        });
    }

    public void hideSeekBarDelayed() {
        // Hides the bar after 6 s, counted from this call: an earlier pending post is dropped.
        // removeHideCallBack cancels every pending post of it.
        removeHideCallBack();
        handler.postDelayed(hideRunnable, 1000 * 6);
    }

    public void refreshSeekBar(int progress) {
        // Stored per mille, so 30000 ms of 120000 ms gives 250. Primary and secondary progress
        // both follow playback, and the key seek target is reset to it.
        this.progress = (int) (progress * 1.0f / maxDuration * 1000f);
        this.currentPos = progress;
        seekBar.setProgress(this.progress);
        seekBar.setSecondaryProgress(this.progress);
        this.seekToPos = progress;

        // Formats mm:ss with a leading zero below 10. Minutes are not capped, so 65000 ms shows
        // "01:05" and 6000000 ms shows "100:00".
        String min = progress / 1000 / 60 + "";
        String sec = progress / 1000 % 60 + "";

        if (((progress / 1000) / 60) < 10) {
            min = "0" + (progress / 1000) / 60;
        }
        if (((progress / 1000) % 60) < 10) {
            sec = "0" + (progress / 1000) % 60;
        }
        tvCurrentPos.setText(min + ":" + sec);
    }

    Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            hideSeekBar();
        }
    };

    /**
     * isVisible is cleared only when a showing popup was actually dismissed.
     */
    public synchronized void hideSeekBar() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            isVisible = false;
        }
    }

    public void removeHideCallBack() {
        handler.removeCallbacks(hideRunnable);
    }

    /**
     * While the bar is visible, each press moves the target by SEEK_LENGTH and cancels the
     * auto-hide until keyUp. While it is hidden, a press only shows the bar. Only left and right
     * move the target, but any key in the visible branch grows the step.
     */
    public void keyDown(int keyCode) {
        if (isVisible) {
            isHandleSeekBar = true;
            removeHideCallBack();
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                seekToPos -= SEEK_LENGTH;
                if (seekToPos < 0) {
                    seekToPos = 0;
                }
                setSeekBackPos(seekToPos);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                seekToPos += SEEK_LENGTH;
                // Overshooting the end lands one second before it; for example, 55000 + 10000 on a
                // 60000 ms video gives 59000.
                if (seekToPos > maxDuration) {
                    seekToPos = maxDuration - 1000;
                }
                setSeekForwardPos(seekToPos);
            }
            if (SEEK_LENGTH < 30 * 1000) {
                SEEK_LENGTH += SEEK_LENGTH;
            }

        } else {
            createSeekBar(maxDuration, videoName);
        }
    }

    /**
     * Commits the target as the current position, redraws the bar from it, re-arms the 6-second
     * hide and resets the step to 10 s.
     */
    public void keyUp() {
        setCurrentPos(seekToPos);
        refreshSeekBar(currentPos);
        isHandleSeekBar = false;
        hideSeekBarDelayed();

        SEEK_LENGTH = 10 * 1000;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;

        String min = maxDuration / 1000 / 60 + "";
        String sec = maxDuration / 1000 % 60 + "";

        if(((maxDuration / 1000) / 60) < 10){
            min = "0" + (maxDuration/1000) / 60;
        }

        if(((maxDuration / 1000) % 60) < 10){
            sec = "0" + (maxDuration/1000) % 60;
        }

        tvMaxDuration.setText(min + ":" + sec);
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setSeekBarTitle(String title) {
        if (!StringUtil.isNullOrEmpty(title)) {
            tvTitle.setText(title);
        }
    }

    public void setSeekForwardPos(int seekToPos) {
        if (seekToPos > maxDuration) {
            seekToPos = maxDuration;
        }

        // Places the target label along the track. With a screen width of 1920 and the two
        // dimensions at 180 px and 40 px, 30000 ms of 60000 ms gives 1740 × 0.5 + 40 = 910 px.
        int leftMargin = (int) ((Constants.screenWidth - context.getResources().getDimension(R.dimen._180)) * seekToPos

                / maxDuration + context.getResources().getDimension(R.dimen._40));
        seekToPosLp.setMargins(leftMargin, 0, 0, 0);
        tvSeekToPos.setLayoutParams(seekToPosLp);
        String min = seekToPos / 1000 / 60 + "";
        String sec = seekToPos / 1000 % 60 + "";

        if (((seekToPos / 1000) / 60) < 10) {
            min = "0" + (seekToPos / 1000) / 60;
        }
        if (((seekToPos / 1000) % 60) < 10) {
            sec = "0" + (seekToPos / 1000) % 60;
        }
        tvSeekToPos.setText(min + ":" + sec);
        if (isHandleSeekBar) {
            tvSeekToPos.setVisibility(View.VISIBLE);
        } else {
            tvSeekToPos.setVisibility(View.INVISIBLE);
        }
        // Forward seeks move only the secondary progress, so the primary progress stays at the
        // playback position. The clamp above changes the parameter, not the field.
        seekBar.setSecondaryProgress((int) (seekToPos * 1.0f / maxDuration * 1000f));
    }

    public void setSeekBackPos(int seekToPos) {
        if (seekToPos < 0) {
            seekToPos = 0;
        }

        int leftMargin = (int) ((Constants.screenWidth - context.getResources().getDimension(R.dimen._180)) * seekToPos

                / maxDuration + context.getResources().getDimension(R.dimen._40));
        seekToPosLp.setMargins(leftMargin, 0, 0, 0);
        tvSeekToPos.setLayoutParams(seekToPosLp);
        String min = seekToPos / 1000 / 60 + "";
        String sec = seekToPos / 1000 % 60 + "";

        if (((seekToPos / 1000) / 60) < 10) {
            min = "0" + (seekToPos / 1000) / 60;
        }
        if (((seekToPos / 1000) % 60) < 10) {
            sec = "0" + (seekToPos / 1000) % 60;
        }
        tvSeekToPos.setText(min + ":" + sec);

        if (isHandleSeekBar) {
            tvSeekToPos.setVisibility(View.VISIBLE);
        } else {
            tvSeekToPos.setVisibility(View.INVISIBLE);
        }
        // Backward seeks move the primary progress, which fires onProgressChanged and the listener
        // whenever the value changes.
        seekBar.setProgress((int) (seekToPos * 1.0f / maxDuration * 1000f));
    }

    public boolean isHandleSeekBar() {
        return isHandleSeekBar;
    }

    public void setCurrentPos(int currentPos) {
        this.currentPos = currentPos;
    }

    public int getCurrentPos() {
        return this.currentPos;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public interface SeekBarChangeListener {
        void onSeekBarPos(int pos);
    }

    public void setOnSeekBarChangeListener(SeekBarChangeListener seekBarChangeListener) {
        this.seekBarChangeListener = seekBarChangeListener;
    }

    @Override
    public void onDismiss() {
        isVisible = false;
        popupWindow = null;
    }
}
