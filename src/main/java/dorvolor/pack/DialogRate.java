package dorvolor.pack;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

/**
 * Asks for a rating once the app was launched often enough over enough days, until the user rates
 * it or declines.
 */
public class DialogRate {
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	/**
	 * Counts this launch, like Ads counts back presses, and shows the prompt when it is due.
	 */
	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Once the user rates or declines, launches are no longer counted.
		if (prefs.getBoolean("dontshowagain", false)) return;

		SharedPreferences.Editor editor = prefs.edit();
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// 0 means no first launch has been recorded yet.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// Both limits must be met: 3 days are 259,200,000 ms after the first launch, and there
			// must be at least 7 launches.
			if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)) {
				// The dialog's buttons commit this same editor later. "Later" saves nothing, so
				// the prompt comes back at the next launch.
				showRateDialog(context, editor);
			}
		}
		// The count and the date are committed whether or not the dialog was shown.
		editor.commit();
	}

	private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		new AlertDialog.Builder(context)
		.setTitle("为 " + Utils.getAppName() + " 评分")
		.setMessage("如果您喜欢 " + Utils.getAppName() + ", 请花一点时间为它评分. 感谢您的支持!")
		.setPositiveButton("评分", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editor.putBoolean("dontshowagain", true).commit();
				Utils.openStoreListing(context, Utils.getPackageName());
			}
		})
		.setNeutralButton("稍后", null)
		.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editor.putBoolean("dontshowagain", true).commit();
			}
		})
		.create()
		.show();
	}
}
