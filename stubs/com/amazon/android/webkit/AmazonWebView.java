// Stand-in for the Amazon WebView SDK: the web view as a plain View, with the nested listener and hit-test types the delegate names.
package com.amazon.android.webkit;

import android.content.Context;
import android.view.View;

public class AmazonWebView extends View {

    public AmazonWebView(Context context) {
        super(context);
    }

    public interface OnUrlLoadRequestedListener {
        void urlLoadRequested(AmazonWebView view, String url);
    }

    public static class HitTestResult {
    }
}
