/*
 * Stand-in for us.feras.mdv.MarkdownView (the MarkdownView library, not served by any registry
 * here): a WebView that renders Markdown to HTML with org.commonmark and shows it with a linked
 * style sheet.
 */
package us.feras.mdv;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class MarkdownView extends WebView {

    public MarkdownView(Context context) {
        super(context);
    }

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Null text shows an empty page.
     */
    public void loadMarkdown(String text, String cssFileUrl) {
        String body = HtmlRenderer.builder().build()
                .render(Parser.builder().build().parse(text == null ? "" : text));
        String html = "<html><head><meta charset=\"utf-8\"/>"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + cssFileUrl + "\"/>"
                + "</head><body>" + body + "</body></html>";
        loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }
}
