/*
 * Stand-in for the Android support library's FragmentActivity: a framework Activity whose support
 * fragment manager hands on to the framework one.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
	private FragmentManager mSupportFragmentManager;

	public FragmentManager getSupportFragmentManager() {
		if (mSupportFragmentManager == null)
			mSupportFragmentManager = new FragmentManager(getFragmentManager());
		return mSupportFragmentManager;
	}
}
