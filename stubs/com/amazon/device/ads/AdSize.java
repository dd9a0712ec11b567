// Stand-in for the Amazon Mobile Ads SDK: an ad never fills.
package com.amazon.device.ads;

/**
 * Banner size; 0 x 0 means "size to the view".
 */
public class AdSize {

    // Auto size without scaling the creative.
    public static final AdSize SIZE_AUTO_NO_SCALE = new AdSize(0, 0);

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
