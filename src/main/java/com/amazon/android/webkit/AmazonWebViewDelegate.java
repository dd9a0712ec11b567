package com.amazon.android.webkit;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Map;

/**
 * This abstract class is an interface layer that components must implement to be adapted to a
 * {@link com.amazon.android.webkit.AmazonWebView}.  You should be interacting primarily
 * with {@link com.amazon.android.webkit.AmazonWebView} instances; and this abstract class
 * will be used internally when using the actual implementation. Child classes of this class
 * must implement all abstract protected methods, and can override those methods that are not
 * marked as abstract.
 */
public abstract class AmazonWebViewDelegate {

    /** The view instance that this delegate is attached to. */
    private final AmazonWebView view;
    /** A simple touch listener override to monitor touch events. */
    private View.OnTouchListener onTouchListenerOverride = null;
    /** An over scroll listener listener to monitor over scroll events. */
    private AmazonOverScrollByListener overScrollByListener = null;
    /** A scroll listener to monitor scrolling events. */
    private AmazonOnScrollChangedListener onScrollChangedListener = null;
    /** A listener to monitor requests to load up URL's. */
    private AmazonWebView.OnUrlLoadRequestedListener onUrlLoadRequestedListener = null;
    /** A listener to monitor scrolling actions. */
    private AmazonOnScrollingListener onScrollingListener;
    /** The current URL being loaded. */
    private String loadingUrl = null;

    /**
     * Sets the touch listener override to monitor and handle touch events.
     * @param listener The overriding touch listener.
     */
    protected void setOnTouchOverride(View.OnTouchListener listener) {
        // Passing null removes the override, after which onWebViewTouchEvent always returns false.
        onTouchListenerOverride = listener;
    }

    /**
     * Sets the over scroll listener to monitor over-scrolling events.
     * @param listener The over-scroll listener.
     */
    protected void setOnOverscrollByListener(AmazonOverScrollByListener listener) {
        // Only one over-scroll listener is held; setting a new one replaces the previous one, and
        // null disables the notifications.
        overScrollByListener = listener;
    }

    /**
     * Sets the scroll listener to monitor scrolling events.
     * @param listener The scroll listener to monitor scrolling events.
     */
    protected void setOnScrollChangedListener(AmazonOnScrollChangedListener listener) {
        // A single listener slot; null stops scroll-change notifications.
        onScrollChangedListener = listener;
    }

    /**
     * Sets a listener to monitor URL loading requests.
     * @param listener A listener to monitor URL loading requests.
     */
    protected void setOnUrlLoadRequested(AmazonWebView.OnUrlLoadRequestedListener listener) {
        // Replaces any earlier listener; null stops URL load notifications.
        onUrlLoadRequestedListener = listener;
    }

    /**
     * Sets a listener to monitor scrolling actions.
     * @param listener The listener to monitor scrolling actions.
     */
    protected void setOnScrollingListener(AmazonOnScrollingListener listener) {
        // Replaces any earlier listener; null stops scrolling notifications.
        onScrollingListener = listener;
    }

    /**
     * Gets the current URL being loaded, or the current URL if none has been set.
     * @return The current URL being loaded.
     */
    protected String getLoadingUrl() {
        // Falls back to getUrl() only while loadingUrl is null; once setLoadingUrl stores a value,
        // that value is returned until it is set back to null, even if the page has since finished
        // loading or navigated elsewhere.
        return loadingUrl == null ? getUrl() : loadingUrl;
    }

    /**
     * Sets the current loading URL.
     * @param url The currently loading URL.
     */
    protected void setLoadingUrl(String url) {
        // Passing null clears the pending URL so getLoadingUrl reports getUrl() again; nothing
        // else in this class ever resets this field.
        loadingUrl = url;
    }

    /**
     * Creates a delegate attached to the given view.
     *
     * @param view the view instance that this delegate is attached to.
     */
    protected AmazonWebViewDelegate(AmazonWebView view) {
        // The view is fixed for the lifetime of the delegate and is the object handed to every
        // listener callback.
        this.view = view;
    }

    /**
     * Passes the touch motion event to the touch listener override, if one is set.
     * @param motionEvent The touch motion event to process.
     * @return True if the override consumed the event, false otherwise.
     */
    protected boolean onWebViewTouchEvent(MotionEvent motionEvent) {
        // Short-circuits so a missing override reports the event as unconsumed (false) and onTouch
        // is never reached; when set, the override's own return value decides whether the event
        // counts as consumed.
        return onTouchListenerOverride != null
                && onTouchListenerOverride.onTouch(view, motionEvent);
    }

    /**
     * Notifies the delegate that the web page has over-scrolled.
     * @param scrollX The X-coordinate.
     * @param scrollY The Y-coordinate.
     * @param dx The X-distance that the view was pushed.
     * @param dy The Y-distance that the view was pushed.
     * @param scrollRangeX The horizontal scroll range.
     * @param scrollRangeY The vertical scroll range.
     * @param maxOverScrollX The maximum over-scroll distance in the X-direction.
     * @param maxOverScrollY The maximum over-scroll distance in the Y-direction.
     * @param isTouchEvent True if the event was resulting from a touch event, false otherwise.
     */
    protected void onWebViewOverScrollBy(int scrollX, final int scrollY,
            final int dx, final int dy, final int scrollRangeX, final int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // No listener means the notification is silently dropped; there is no default over-scroll
        // handling here.
        if (overScrollByListener != null) {
            // All nine arguments are forwarded unchanged and in the same order; this method
            // neither clamps the deltas to the scroll ranges nor applies the over-scroll limits
            // itself.
            overScrollByListener.onOverScrollBy(scrollX, scrollY, dx, dy,
                    scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
    }

    /**
     * Notifies the delegate that the page scroll position has changed.
     * @param x The scroll x-coordinate.
     * @param y The scroll y-coordinate.
     */
    protected void onWebViewScrollChanged(int x, int y) {
        // Only the new scroll position is reported; callers wanting the previous position must use
        // onWebViewScrolling instead.
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(x, y);
        }
    }

    /**
     * Notifies the delegate that a URL has been requested to load.
     * @param url The URL that has been requested for loading.
     */
    protected void onUrlLoadRequested(String url) {
        // The listener is told about the request, but nothing is returned from it, so it cannot
        // veto or redirect the load through this path.
        if (null != onUrlLoadRequestedListener) {
            // The owning view is passed along with the URL so a single listener can tell apart
            // several web views.
            onUrlLoadRequestedListener.urlLoadRequested(view, url);
        }
    }

    /**
     * Notifies the delegate that the web page scroll position has changed.
     * @param newX The new X-position of the view.
     * @param newY The new Y-position of the view.
     * @param oldX The previous X-position of the view.
     * @param oldY The previous Y-position of the view.
     */
    protected void onWebViewScrolling(int newX, int newY, int oldX, int oldY) {
        // Unlike onWebViewScrollChanged, which reports only the new position, this passes both new
        // and old coordinates, letting the listener derive the delta; for example new (0, 120) and
        // old (0, 100) means a 20-pixel downward move.
        if (onScrollingListener != null) {
            onScrollingListener.onScrolling(newX, newY, oldX, oldY);
        }
    }

    /**
     * Obtains the web view instance that this delegate interfaces with.
     * @return The <code>AmazonWebView</code> instance that this delegate manages.
     */
    protected AmazonWebView getWebView() {
        return view;
    }

    /**
     * Scrolls the content by the given amount. Unsupported unless overridden.
     * @param x The x-coordinate to scroll by.
     * @param y The y-coordinate to scroll by.
     */
    protected void scrollBy(int x, int y) {
        // Callers must be ready for UnsupportedOperationException unless the concrete delegate
        // overrides this method.
        throw new UnsupportedOperationException();
    }

    /**
     * Prints the current page. Unsupported unless overridden.
     * @return True if printing was started, false otherwise.
     */
    protected boolean print() {
        // Throws rather than returning false, so a caller cannot use the return value to detect a
        // delegate that lacks printing support.
        throw new UnsupportedOperationException();
    }

    // *** WebView ***

    // Getters.
    protected abstract SslCertificate getCertificate();
    protected abstract AmazonWebSettings getSettings();

    // Setters for clients, listeners and handlers.
    protected abstract void setWebViewClient(AmazonWebViewClient client);
    protected abstract void setWebChromeClient(AmazonWebChromeClient client);
    protected abstract void setDownloadListener(AmazonDownloadListener listener);
    protected abstract void setDownloadDelegate(AmazonDownloadDelegate delegate);
    protected abstract void setFindListener(AmazonFindListener listener);
    protected abstract void setOnKeyListener(View.OnKeyListener listener);
    protected abstract void setOnTouchListener(View.OnTouchListener listener);
    protected abstract void setNetworkType(String normalLabel, String extraInfo);
    protected abstract void setSelectPopupHandler(AmazonSelectPopupHandler handler);
    protected abstract void setWebBackForwardListClient(AmazonWebBackForwardListClient client);

    // Trivial getter delegation.
    protected abstract AmazonWebBackForwardList copyBackForwardList();
    protected abstract int getContentHeight();
    protected abstract Bitmap getFavicon();
    protected abstract String getOriginalUrl();
    protected abstract int getProgress();
    protected abstract int getScrollBarStyle();
    protected abstract AmazonWebView.HitTestResult getHitTestResult();
    /**
     * Default used when an implementation cannot report the page type; subclasses that know the
     * real content type should override it.
     */
    protected String getMimeType() { return "application/octet-stream"; }
    protected abstract String getTitle();
    protected abstract String getTouchIconUrl();
    protected abstract String getUrl();
    protected abstract int getVerticalScrollOffset();
    protected abstract int getSolidColor();
    protected abstract float getScale();
    protected abstract boolean isPrivateBrowsingEnabled();
    protected abstract AmazonWebBackForwardList restoreState(Bundle bundle);
    protected abstract boolean canGoBack();
    protected abstract boolean canGoForward();
    protected abstract boolean canGoBackOrForward(int steps);
    protected abstract boolean overlayHorizontalScrollbar();
    protected abstract boolean overlayVerticalScrollbar();
    protected abstract boolean canZoomOut();
    protected abstract boolean canZoomIn();
    protected abstract boolean zoomIn();
    /**
     * Public, unlike zoomIn and the other zoom methods, so it can be called from outside the
     * package and subclasses.
     */
    public abstract boolean zoomOut();
    protected abstract boolean showFindDialog(String text, boolean showIme);
    protected abstract boolean pageDown(boolean bottom);
    protected abstract boolean pageUp(boolean top);
    protected abstract void findNext(boolean forward);
    protected abstract void invokeZoomPicker();
    protected abstract int findAll(String find);
    protected abstract void findAllAsync(String find);
    protected abstract boolean isHorizontalScrollBarEnabled();
    protected abstract boolean isVerticalScrollBarEnabled();
    protected abstract void requestFocusNodeHref(Message hrefMsg);
    protected abstract void requestImageRef(Message msg);
    protected abstract String[] getHttpAuthUsernamePassword(String host, String realm); 

    // Complex getter delegation.
    /**
     * Captures a picture (screen shot) and returns the picture asynchronously.
     *
     * @param scrollX The horizontal scrollX amount.
     * @param scrollY The vertical scrollY amount.
     * @param width The width of the screenshot to capture.
     * @param height The height of the screenshot to capture.
     * @param scale The scaling factor of the screenshot.
     * @param pictureReadyListener The listener to be called once the screenshot is ready.
     */
    public abstract void capturePicture(int scrollX, int scrollY, int width, int height,
                                            int scale, AmazonPictureReadyListener pictureReadyListener);
    /**
     * Synchronous form; the overloads that take an AmazonPictureReadyListener deliver their result
     * through that listener instead of returning it.
     */
    protected abstract Picture capturePicture();
    /**
     * Captures a picture (screenshot) and returns the picture asynchronously.
     *
     * @param width The desired picture width.
     * @param height The desired picture height.
     * @param scaleFactor The scaling factor for the screenshot image.
     * @param pictureReadyListener The listener to call when the screenshot is ready.
     */
    protected abstract void capturePicture(int width, int height, int scaleFactor,
                                           AmazonPictureReadyListener pictureReadyListener);

    // Simple action delegation.
    protected abstract void reload();
    protected abstract void saveWebArchive(String filename);
    protected abstract void saveWebArchive(String basename, boolean autoname, AmazonValueCallback<String> callback);
    protected abstract void goBack();
    protected abstract void goForward();
    protected abstract void goBackOrForward(int steps);
    protected abstract void stopLoading();
    protected abstract void debugDump();
    protected abstract void exitFullscreen();

    // Auxiliary action delegation.
    protected abstract void onPause();
    protected abstract void onResume();
    protected abstract void computeScroll();
    protected abstract boolean onTouchEvent(MotionEvent event);
    protected abstract void onWindowFocusChanged(boolean hasWindowFocus);
    protected abstract void onInitializeAccessibilityEvent(AccessibilityEvent event);
    protected abstract void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info);
    protected abstract boolean performAccessibilityAction(int action, Bundle arguments);
    protected abstract InputConnection onCreateInputConnection(EditorInfo outAttrs);
    protected abstract void destroy();
    protected abstract void flingScroll(int vx, int vy);
    protected abstract void setNetworkAvailable(boolean up);
    protected abstract void setCertificate(SslCertificate certificate);
    protected abstract void saveState(Bundle outState);
    protected abstract boolean requestFocus(int direction, Rect previouslyFocusedRect);
    protected abstract void setOverScrollMode(int mode);
    protected abstract void setScrollBarStyle(int style);
    protected abstract boolean canScrollVertically(int direction);
    protected abstract boolean canScrollHorizontally(int direction);
    protected abstract void loadUrl(String url, Map<String, String> headers);
    protected abstract void loadUrl(String url);
    protected abstract void loadData(String data, String mimeType, String encoding);
    protected abstract void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                                                String encoding, String history);
    protected abstract void loadWebArchive(String jsonString);
    protected abstract void postUrl(String baseUrl, byte[] bytes);
    protected abstract void resumeTimers();
    protected abstract void pauseTimers();
    protected abstract void clearView();
    protected abstract void notifyFindDialogDismissed();
    protected abstract void clearMatches();
    protected abstract void clearCache(boolean includeDiskFiles);
    protected abstract void clearFormData();
    protected abstract void clearSslPreferences();
    protected abstract void freeMemory();
    protected abstract void clearHistory();
    protected abstract void documentHasImages(Message msg);
    protected abstract void savePassword(String host, String username, String password);
    protected abstract void setHttpAuthUsernamePassword(String host, String realm,
                                                    String username, String password);
    protected abstract void addJavascriptInterface(Object object, String interfaceName);
    protected abstract void removeJavascriptInterface(String interfaceName);
    protected abstract boolean performLongClick();
    protected abstract void setHorizontalScrollbarOverlay(boolean overlay);
    protected abstract void setVerticalScrollbarOverlay(boolean overlay);
    protected abstract void setHorizontalScrollBarEnabled(boolean enabled);
    protected abstract void setVerticalScrollBarEnabled(boolean enabled);
    protected abstract void setInitialScale(int scale);
    protected abstract void setMapTrackballToArrowKeys(boolean map);
    protected abstract void setContentDescription(CharSequence contentDescription);
    protected abstract void setBackgroundColor(int color);
    /**
     * Deliberately a no-op by default, so delegates that lay out through their own view hierarchy
     * may ignore it; only override when the backing view needs the parameters.
     */
    protected void setLayoutParams(ViewGroup.LayoutParams layoutParams) {}
    protected abstract void setFindIsUp(boolean up);
    protected abstract boolean shouldDelayChildPressedState();
    protected abstract void dumpDisplayTree();
    protected abstract boolean setLayerType(int layerType, Paint paint);
    protected abstract void dumpDomTree(boolean isDebug);
    protected abstract void dumpRenderTree(boolean isDebug);
    protected abstract void dumpV8Counters();

}
