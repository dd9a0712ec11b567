// Stand-in for the Android Support Library's ActionBar: hands every call on to the framework's ActionBar.
package android.support.v7.app;

import android.graphics.drawable.Drawable;

public class ActionBar {

    /**
     * Each call is forwarded to this framework bar, unlike AppCompat, which draws its own action
     * bar.
     */
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar frameworkBar) {
        bar = frameworkBar;
    }

    public void show() {
        bar.show();
    }

    public void hide() {
        bar.hide();
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setBackgroundDrawable(Drawable d) {
        bar.setBackgroundDrawable(d);
    }
}
