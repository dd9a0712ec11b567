// Stand-in for the Google Mobile Ads SDK: an ad never fills.
package com.google.android.gms.ads;

/**
 * Banner size in dp. SMART_BANNER has width -1 (full width) and height -2 (chosen by screen).
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
