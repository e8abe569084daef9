/*
 * Shows the string from VariantUriUtil.getFaq as markdown styled with a bundled CSS asset, on a
 * transparent background. It keeps horizontal D-pad keys inside the view and reports whether
 * downward focus would stay on a MarkdownView.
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

public class IssueFragment extends BaseFragment {
    private MarkdownView issueContent;

    public static IssueFragment newInstance() {
        IssueFragment fragment = new IssueFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_issue, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        issueContent= (MarkdownView)view.findViewById(R.id.issue_content);
        String faq = VariantUriUtil.getFaq();
        issueContent.loadMarkdown(faq,"file:///android_asset/setting_content.css");
        issueContent.setBackgroundColor(Color.TRANSPARENT);

        issueContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consuming left and right stops focus from leaving the markdown content sideways.
                // Other keys still reach the view.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT||keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return true;
                }
                return false;
            }
        });
    }


    @Override
    public boolean findNextTargetDown() {
        // Returns true only when the view found below is itself a MarkdownView. A null result or
        // any other view gives false.
        View nextFocus = issueContent.focusSearch(View.FOCUS_DOWN);
        if (nextFocus instanceof MarkdownView) {
            return true;
        } else {
            return false;
        }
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
    public void scrollToPosition(int index) {

    }
}
