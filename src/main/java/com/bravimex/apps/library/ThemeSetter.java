package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Applies a theme colour ("#RRGGBB" or anything Color.parseColor reads) to the action bar and the
 * system bars. A colour that cannot be parsed is logged and ignored.
 */
public class ThemeSetter {

    // a colour brighter than this (0-255 perceived brightness) counts as light
    private static final int LIGHT_THRESHOLD = 170;

    /**
     * True when the colour is light, so whatever is drawn on it must be dark. The threshold is a
     * little above the middle, so mid tones keep a light foreground.
     */
    public static boolean getForegroundDarkReduced(String color) {
        Integer c = parse(color);
        if (c == null) {
            return false;
        }
        // perceived brightness of the colour
        int brightness = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
        return brightness > LIGHT_THRESHOLD;
    }

    // colours the action bar and its title (dark title on a light colour)
    public static void setActionBar(AppCompatActivity activity, String color) {
        Integer c = parse(color);
        ActionBar actionBar = activity.getSupportActionBar();
        if (c == null || actionBar == null) {
            return;
        }
        actionBar.setBackgroundDrawable(new ColorDrawable(c));

        int titleColor = getForegroundDarkReduced(color) ? Color.BLACK : Color.WHITE;
        CharSequence title = activity.getTitle();
        if (title != null) {
            SpannableString coloredTitle = new SpannableString(title.toString());
            coloredTitle.setSpan(new ForegroundColorSpan(titleColor), 0, coloredTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            actionBar.setTitle(coloredTitle);
        }
    }

    /**
     * The status bar takes the darkened colour and the navigation bar the colour itself; each bar
     * gets dark icons when its colour is light.
     */
    public static void setNavAndStatusBar(Activity activity, String color) {
        Integer c = parse(color);
        if (c == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        String statusColor = darkenColor(color);

        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(statusColor));
        window.setNavigationBarColor(c);

        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getForegroundDarkReduced(statusColor)) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getForegroundDarkReduced(color)) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        decor.setSystemUiVisibility(flags);
    }

    // the colour with each channel at 80%, as "#RRGGBB"; black when the colour cannot be parsed
    public static String darkenColor(String color) {
        Integer c = parse(color);
        if (c == null) {
            return "#000000";
        }
        float factor = 0.8f;
        int r = Math.round(Color.red(c) * factor);
        int g = Math.round(Color.green(c) * factor);
        int b = Math.round(Color.blue(c) * factor);
        return String.format(Locale.US, "#%02X%02X%02X", r, g, b);
    }

    private static Integer parse(String color) {
        if (color == null) {
            return null;
        }
        try {
            return Color.parseColor(color.trim());
        } catch (Exception e) {
            Log.d("ThemeSetter", "bad colour: " + color);
            return null;
        }
    }
}
