/*
 * Stand-in for the Android support library's FragmentTransaction, wrapping the framework one.
 */
package android.support.v4.app;

public class FragmentTransaction {
	final android.app.FragmentTransaction mTransaction;

	FragmentTransaction(android.app.FragmentTransaction transaction) {
		mTransaction = transaction;
	}

	public FragmentTransaction remove(Fragment fragment) {
		mTransaction.remove(fragment);
		return this;
	}

	public FragmentTransaction addToBackStack(String name) {
		mTransaction.addToBackStack(name);
		return this;
	}
}
