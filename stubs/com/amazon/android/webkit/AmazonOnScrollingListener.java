// Stand-in for the Amazon WebView SDK: scrolling listener (new and old position).
package com.amazon.android.webkit;

public interface AmazonOnScrollingListener {
    void onScrolling(int newX, int newY, int oldX, int oldY);
}
