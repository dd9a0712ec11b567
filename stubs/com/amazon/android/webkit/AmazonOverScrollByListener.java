// Stand-in for the Amazon WebView SDK: over-scroll listener.
package com.amazon.android.webkit;

public interface AmazonOverScrollByListener {
    void onOverScrollBy(int scrollX, int scrollY, int dx, int dy, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
}
