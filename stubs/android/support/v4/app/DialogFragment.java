// Stand-in for the Android Support Library's DialogFragment: the framework's own dialog fragment, run as it is.
package android.support.v4.app;

/**
 * Unlike the library's, this extends the framework DialogFragment, not the support Fragment.
 */
public class DialogFragment extends android.app.DialogFragment {
}
