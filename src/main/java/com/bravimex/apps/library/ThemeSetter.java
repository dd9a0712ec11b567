package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;

import java.util.Locale;

/**
 * Applies a theme colour ("#RRGGBB") to the action bar and the system bars.
 */
public class ThemeSetter {

    /**
     * True when the colour is light, so whatever is drawn on it must be dark. The threshold (170 of
     * 255 perceived brightness) is a little above the middle, so mid tones keep a light foreground.
     */
    public static boolean getForegroundDarkReduced(String color) {
        int c = Color.parseColor(color);
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 > 170;
    }

    // colours the action bar and its title (dark title on a light colour)
    public static void setActionBar(AppCompatActivity activity, String color) {
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));

        SpannableString coloredTitle = new SpannableString(activity.getTitle());
        coloredTitle.setSpan(new ForegroundColorSpan(getForegroundDarkReduced(color) ? Color.BLACK : Color.WHITE), 0, coloredTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        activity.getSupportActionBar().setTitle(coloredTitle);
    }

    /**
     * The status bar takes the darkened colour and the navigation bar the colour itself; each bar
     * gets dark icons when its colour is light.
     */
    public static void setNavAndStatusBar(Activity activity, String color) {
        String statusColor = darkenColor(color);

        Window window = activity.getWindow();
        window.setStatusBarColor(Color.parseColor(statusColor));
        window.setNavigationBarColor(Color.parseColor(color));

        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getForegroundDarkReduced(statusColor)) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getForegroundDarkReduced(color)) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    // the colour with each channel at 80%, as "#RRGGBB"
    public static String darkenColor(String color) {
        int c = Color.parseColor(color);
        return String.format(Locale.US, "#%02X%02X%02X", Math.round(Color.red(c) * 0.8f), Math.round(Color.green(c) * 0.8f), Math.round(Color.blue(c) * 0.8f));
    }
}
