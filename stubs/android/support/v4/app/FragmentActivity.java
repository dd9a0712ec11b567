// Stand-in for the Android Support Library's FragmentActivity: a framework Activity whose "support" fragment
// manager is the framework's own.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    /**
     * Returns the framework FragmentManager; the library returns its own support type.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
