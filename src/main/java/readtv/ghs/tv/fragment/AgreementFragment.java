/*
 * Shows the user agreement as Markdown styled with the shared asset stylesheet. The text comes
 * straight from VariantUriUtil, with no cached fallback. Left and right D-pad presses are
 * consumed, and a downward move is reported only when focus search finds another MarkdownView.
 */
package readtv.ghs.tv.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import readtv.ghs.tv.R;
import readtv.ghs.tv.url.VariantUriUtil;

import us.feras.mdv.MarkdownView;

public class AgreementFragment extends BaseFragment {
    private MarkdownView agreementContent;

    public static AgreementFragment newInstance(){
        AgreementFragment fragment = new AgreementFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        agreementContent = (MarkdownView) view.findViewById(R.id.agreement_tv);
        // Unlike AboutUsFragment, nothing is read from preferences. The value is loaded exactly as
        // returned.
        String content = VariantUriUtil.getAgreement();
        agreementContent.loadMarkdown(content, "file:///android_asset/setting_content.css");
        agreementContent.setBackgroundColor(Color.TRANSPARENT);
        agreementContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // true marks left and right presses as handled, keeping focus inside the agreement
                // view.
                return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            }
        });
    }

    @Override
    public boolean findNextTargetDown() {
        boolean result = false;
        View nextView = agreementContent.focusSearch(View.FOCUS_DOWN);
        // A null result from focusSearch is not a MarkdownView, so it counts as no downward move.
        result = nextView instanceof MarkdownView;
        return result;
    }

    @Override
    public boolean findNextTargetLeft() {
        // Only the downward direction is ever reported.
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
