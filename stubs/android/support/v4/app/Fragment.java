// Stand-in for the Android Support Library's Fragment: the framework's own fragment, run as it is.
package android.support.v4.app;

/**
 * The library's Fragment does not extend android.app.Fragment; this one does.
 */
public class Fragment extends android.app.Fragment {
}
