// Stand-in for the Amazon WebView SDK: scroll-change listener.
package com.amazon.android.webkit;

public interface AmazonOnScrollChangedListener {
    void onScrollChanged(int x, int y);
}
