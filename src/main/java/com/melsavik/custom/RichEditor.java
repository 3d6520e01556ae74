package com.melsavik.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * An HTML text editor: a WebView showing an editable page, formatted with the browser's editing
 * commands. getHtml returns the page's current HTML as last reported by the page (or as last set
 * with setHtml). The bold, italic, strikethrough and underline flags and the alignment follow
 * the page's selection; each toggle also flips its flag at once, so a caller can read the new
 * state straight after the call. Align modes: 0 left, 1 center, 2 right, 3 justify.
 */
public class RichEditor extends WebView {

    private static final String EDITOR_PAGE = "<!DOCTYPE html><html><head>"
            + "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\">"
            + "<style>html,body{margin:0;padding:0;}"
            + "#editor{outline:0;padding:8px;font-family:sans-serif;word-wrap:break-word;}</style>"
            + "</head><body><div id=\"editor\" contenteditable=\"true\"></div><script>"
            + "var RE={};RE.editor=document.getElementById('editor');"
            + "RE.state=function(){var a=0;"
            + "if(document.queryCommandState('justifyCenter'))a=1;"
            + "else if(document.queryCommandState('justifyRight'))a=2;"
            + "else if(document.queryCommandState('justifyFull'))a=3;"
            + "RichEditorBridge.onStateChanged(document.queryCommandState('bold'),"
            + "document.queryCommandState('italic'),document.queryCommandState('strikeThrough'),"
            + "document.queryCommandState('underline'),a);};"
            + "RE.changed=function(){RichEditorBridge.onHtmlChanged(RE.editor.innerHTML);RE.state();};"
            + "RE.setHtml=function(c){RE.editor.innerHTML=c;RE.changed();};"
            + "RE.exec=function(c,v){RE.editor.focus();document.execCommand(c,false,v);RE.changed();};"
            + "RE.setMinHeight=function(h){RE.editor.style.minHeight=h+'px';};"
            + "RE.editor.addEventListener('input',RE.changed);"
            + "document.addEventListener('selectionchange',RE.state);"
            + "</script></body></html>";

    private volatile String mContents = "";
    private boolean mPageReady = false;
    private int mEditorHeight = 0;

    private boolean mBold;
    private boolean mItalic;
    private boolean mStrikeThrough;
    private boolean mUnderline;
    private int mAlignMode = 0;

    public RichEditor(Context context) {
        super(context);
        init();
    }

    public RichEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RichEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        if (isInEditMode()) {
            return;
        }
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), "RichEditorBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Content and height set before the page was ready are applied now.
                mPageReady = true;
                applyEditorHeight();
                exec("RE.setHtml(" + JSONObject.quote(mContents) + ");");
            }
        });
        loadDataWithBaseURL(null, EDITOR_PAGE, "text/html", "UTF-8", null);
    }

    /**
     * Runs a statement in the page, once it has loaded.
     */
    private void exec(String script) {
        if (mPageReady) {
            evaluateJavascript(script, null);
        }
    }

    private void execCommand(String command, String value) {
        exec("RE.exec('" + command + "'," + (value == null ? "null" : JSONObject.quote(value)) + ");");
    }

    public void setHtml(String contents) {
        mContents = contents != null ? contents : "";
        exec("RE.setHtml(" + JSONObject.quote(mContents) + ");");
    }

    public String getHtml() {
        return mContents;
    }

    /**
     * The smallest height of the editable area, in pixels.
     */
    public void setEditorHeight(int px) {
        mEditorHeight = px;
        applyEditorHeight();
    }

    private void applyEditorHeight() {
        // The page measures in CSS pixels, which follow the display density.
        float density = getResources().getDisplayMetrics().density;
        exec("RE.setMinHeight(" + Math.round(mEditorHeight / density) + ");");
    }

    public void undo() {
        execCommand("undo", null);
    }

    public void redo() {
        execCommand("redo", null);
    }

    public void setBold() {
        mBold = !mBold;
        execCommand("bold", null);
    }

    public boolean getBold() {
        return mBold;
    }

    public void setItalic() {
        mItalic = !mItalic;
        execCommand("italic", null);
    }

    public boolean getItalic() {
        return mItalic;
    }

    public void setStrikeThrough() {
        mStrikeThrough = !mStrikeThrough;
        execCommand("strikeThrough", null);
    }

    public boolean getStrikeThrough() {
        return mStrikeThrough;
    }

    public void setUnderline() {
        mUnderline = !mUnderline;
        execCommand("underline", null);
    }

    public boolean getUnderline() {
        return mUnderline;
    }

    public void setAlignLeft() {
        mAlignMode = 0;
        execCommand("justifyLeft", null);
    }

    public void setAlignCenter() {
        mAlignMode = 1;
        execCommand("justifyCenter", null);
    }

    public void setAlignRight() {
        mAlignMode = 2;
        execCommand("justifyRight", null);
    }

    public void setAlignJustify() {
        mAlignMode = 3;
        execCommand("justifyFull", null);
    }

    public int getAlignMode() {
        return mAlignMode;
    }

    public void setIndent() {
        execCommand("indent", null);
    }

    public void setOutdent() {
        execCommand("outdent", null);
    }

    /**
     * HTML font size, from 1 (smallest) to 7 (largest).
     */
    public void setTextFontSize(int size) {
        execCommand("fontSize", String.valueOf(size));
    }

    /**
     * Text colour as "#RRGGBB".
     */
    public void setTextColor(String color) {
        execCommand("foreColor", color);
    }

    /**
     * Highlight colour behind the text, as "#RRGGBB".
     */
    public void setTextBackgroundColor(String color) {
        execCommand("hiliteColor", color);
    }

    /**
     * Receives the page's reports; they arrive off the main thread, so the state is posted to
     * it.
     */
    private class Bridge {

        @JavascriptInterface
        public void onHtmlChanged(String html) {
            mContents = html != null ? html : "";
        }

        @JavascriptInterface
        public void onStateChanged(final boolean bold, final boolean italic, final boolean strikeThrough,
                                   final boolean underline, final int alignMode) {
            post(new Runnable() {
                @Override
                public void run() {
                    mBold = bold;
                    mItalic = italic;
                    mStrikeThrough = strikeThrough;
                    mUnderline = underline;
                    mAlignMode = alignMode;
                }
            });
        }
    }
}
