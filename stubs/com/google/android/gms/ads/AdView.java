/*
 * Stand-in for Google Mobile Ads' AdView: a plain banner placeholder that layouts inflate. It
 * shows its label once an ad is loaded, greys out while paused and clears when destroyed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	public void loadAd(AdRequest request) {
		setText("广告");
	}

	public void resume() {
		setEnabled(true);
	}

	public void pause() {
		setEnabled(false);
	}

	public void destroy() {
		setText(null);
	}
}
