// Stand-in for the Facebook Audience Network SDK: an ad never fills.
package com.facebook.ads;

/**
 * Banner size; width -1 means the full width of the container.
 */
public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);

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
