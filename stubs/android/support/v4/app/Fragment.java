/*
 * Stand-in for the Android support library's Fragment. Every fragment of this app is a dialog, so
 * the support Fragment is the framework DialogFragment.
 */
package android.support.v4.app;

public class Fragment extends android.app.DialogFragment {
}
