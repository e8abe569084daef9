/*
 * Shows the About text as Markdown styled with an asset stylesheet. The text comes from
 * VariantUriUtil, with a fallback to a value cached in preferences. Only the view's focus
 * behaviour connects it to the hosting screen: D-pad left and right are swallowed, and moving down
 * is reported only when focus would land on another MarkdownView.
 */
package readtv.ghs.tv.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.StringUtil;

import us.feras.mdv.MarkdownView;

public class AboutUsFragment extends BaseFragment {
    private MarkdownView mContent;

    /**
     * No arguments are needed. All content is looked up when the view is built.
     */
    public static AboutUsFragment newInstance(){
        AboutUsFragment fragment = new AboutUsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mContent = (MarkdownView) view.findViewById(R.id.about_content);
        String aboutContent = VariantUriUtil.getAbout_content();
        // A null or empty value, for example before the server has answered, falls back to the
        // last stored copy.
        if (StringUtil.isNullOrEmpty(aboutContent)) {
            // The default "" means an empty page when neither source has any text.
            aboutContent = PreferencesManager.getInstance().getString(
                    VariantUriUtil.about_content, "");
        }
        mContent.loadMarkdown(aboutContent, "file:///android_asset/setting_content.css");
        // A transparent background lets the fragment's layout show through behind the rendered
        // text.
        mContent.setBackgroundColor(Color.TRANSPARENT);
        mContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Returning true consumes left and right presses, so they neither move focus nor
                // scroll the page sideways.
                return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            }
        });
    }

    @Override
    public boolean findNextTargetDown() {
        boolean result = false;
        // focusSearch may return null. instanceof then yields false, so null means no downward
        // move.
        View nextView = mContent.focusSearch(View.FOCUS_DOWN);
        result = nextView instanceof MarkdownView;
        return result;
    }

    /**
     * Left, up and right always report no target inside this fragment.
     */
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

    /**
     * Does nothing. This page has no list position to restore.
     */
    @Override
    public void scrollToPosition(int topPost) {

    }
}
