/*
 * Stand-in for Google Mobile Ads' InterstitialAd: counts as loaded once loadAd was called, and
 * show() puts up a plain placeholder toast instead of a full-screen ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.Toast;

public class InterstitialAd {
	private final Context mContext;
	private String mAdUnitId;
	private boolean mLoaded = false;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		// Real loading is asynchronous; here immediate.
		mLoaded = true;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		Toast.makeText(mContext, "插页广告 " + mAdUnitId, Toast.LENGTH_LONG).show();
	}
}
