/*
 * Stand-in for the Android support library's DialogFragment: shows itself through the framework
 * manager or transaction that the support ones wrap.
 */
package android.support.v4.app;

public class DialogFragment extends Fragment {

	public void show(FragmentManager manager, String tag) {
		show(manager.mManager, tag);
	}

	public int show(FragmentTransaction transaction, String tag) {
		return show(transaction.mTransaction, tag);
	}
}
