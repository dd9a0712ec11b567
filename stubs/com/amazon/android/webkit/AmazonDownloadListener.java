// Stand-in for the Amazon WebView SDK: only named as a type by AmazonWebViewDelegate.
package com.amazon.android.webkit;

public interface AmazonDownloadListener {
}
