// Stand-in for the Android Support Library's AppCompatActivity: the support action bar wraps the framework's
// own action bar (use a theme that has one, e.g. @android:style/Theme.Material.Light.DarkActionBar).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    // null when the window has no action bar
    public ActionBar getSupportActionBar() {
        // Gives a new wrapper on each call, unlike the library, which keeps one.
        return getActionBar() == null ? null : new ActionBar(getActionBar());
    }
}
