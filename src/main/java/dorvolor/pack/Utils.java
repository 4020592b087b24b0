package dorvolor.pack;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Static helpers shared by the activity and the dialogs; the context is always the application.
 */
public class Utils {
	public static final String NOTIFICATION_PAUSE_ACTION = "dorvolor.pack.action.PAUSE";

	/**
	 * Menu item ids. Callers compare toString() results with ==, which holds because an enum's
	 * toString returns the same name object every time.
	 */
	public enum menuItems {
		OURAPPS, TIMER, SETTINGS, NEW, FANPAGE, RATE, SHARE, FEEDBACK, BUY, HELP, ABOUT
	}

	private static Context getContext() {
		// Valid only after DorvoLor.onCreate has set the instance.
		return DorvoLor.getInstance().getApplicationContext();
	}

	/**
	 * Reads an int array from the app's private files; null when the file is missing or unreadable.
	 */
	public static int[] loadIntData(String name) {
		try {
			// Any failure, including a stored object that is not an int array, gives null. The
			// stream is closed in the finally block.
			ObjectInputStream in = new ObjectInputStream(getContext().openFileInput(name));
			try {
				return (int[]) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveIntData(int[] data, String name) {
		try {
			// Replaces the whole content of the file.
			ObjectOutputStream out = new ObjectOutputStream(getContext().openFileOutput(name, Context.MODE_PRIVATE));
			out.writeObject(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resource id of a named resource of the given type, 0 for an empty or unknown name.
	 */
	public static int getResId(String name, String type) {
		if (name == null || name.trim().length() == 0) return 0;
		return getContext().getResources().getIdentifier(name.trim(), type, getPackageName());
	}

	/**
	 * Resource ids of a comma separated list of names; null for an empty list.
	 */
	public static int[] getResIdList(String names, String type) {
		if (names == null || names.trim().length() == 0) return null;
		// Each name is trimmed, so "rain_light, thunder_1" gives two ids. An empty entry such as
		// in "a,,b" gives 0 at its place. split drops trailing empty entries, so "a,b," gives two
		// ids.
		String[] list = names.split(",");
		int[] ids = new int[list.length];
		for (int i = 0; i < list.length; i++) {
			ids[i] = getResId(list[i], type);
		}
		return ids;
	}

	public static boolean stringToBool(String s) {
		// "TRUE", " true " and "1" are true; null and anything else, such as "yes", are false.
		return (s != null) && (s.trim().equalsIgnoreCase("true") || s.trim().equals("1"));
	}

	/**
	 * Whole number of a database field, 0 when empty or not a number.
	 */
	public static int stringToFq(String s) {
		try {
			// " 12 " gives 12; "1.5", "" and null all give 0.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * True when one of the enum's constants has the given name.
	 */
	public static <E extends Enum<E>> boolean isInEnum(String value, Class<E> enumClass) {
		for (E e : enumClass.getEnumConstants()) {
			// Matches name() exactly and is case sensitive; a null value gives false.
			if (e.name().equals(value)) return true;
		}
		return false;
	}

	public static ArrayList<String> readRawTextFileInArray(int resId) {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getContext().getResources().openRawResource(resId), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
		} catch (Exception e) {
			// Gives null rather than an empty list on failure; readRawTextFile turns that into "".
			return null;
		}
		return lines;
	}

	public static String readRawTextFile(int resId) {
		ArrayList<String> lines = readRawTextFileInArray(resId);
		// Lines are joined with "\n" and have no trailing newline, so "\r\n" endings become "\n".
		return (lines == null) ? "" : TextUtils.join("\n", lines);
	}

	public static boolean changeLogExist() {
		// A changelog of only whitespace counts as missing.
		return readRawTextFile(R.raw.changelog).trim().length() > 0;
	}

	public static void showFragmentDialog(Activity activity, String menuItem) {
		// The activity must be a FragmentActivity, or the cast throws. Menu items other than the
		// five below open nothing.
		FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
		if (menuItem == menuItems.TIMER.toString()) {
			DialogStopTimer.newInstance().show(fm, DialogStopTimer.TAG);
		}
		if (menuItem == menuItems.SETTINGS.toString()) {
			DialogSettings.newInstance().show(fm, DialogSettings.DIALOG_TAG);
		}
		if (menuItem == menuItems.OURAPPS.toString()) {
			DialogOurApps.newInstance().show(fm, "ourapps_dialog");
		}
		if (menuItem == menuItems.NEW.toString()) {
			DialogWhatsNew.newInstance().show(fm, "whatsnew_dialog");
		}
		if (menuItem == menuItems.ABOUT.toString()) {
			DialogAbout.newInstance().show(fm, "about_dialog");
		}
	}

	public static void showPremiumDialog(Activity activity, IMenuListener listener) {
		DialogPremium.newInstance(listener).show(((FragmentActivity) activity).getSupportFragmentManager(), "premium_dialog");
	}

	public static void showMessageDialog(Activity activity, String text) {
		// The text is rendered as HTML.
		new AlertDialog.Builder(activity)
		.setMessage(Html.fromHtml(text))
		.setPositiveButton("确定", null)
		.create()
		.show();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Opens the store listing of the given package. The market: scheme needs an app that handles
	 * it; without one the user is told so.
	 */
	public static void openStoreListing(Context context, String packageName) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			showToast(context, "未找到应用商店");
		}
	}

	/**
	 * Shows the custom toast layout at the given screen height, centred across.
	 */
	public static void ToastMessage(Toast toast, View layout, int[] location) {
		// Only location[1] is used, as the offset from the top; location[0] is ignored.
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1]);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	public static void LoadImage(int resId, ImageButton button) {
		button.setImageResource(resId);
	}

	public static void LoadBackground(String name, ImageButton button) {
		// An unknown name resolves to 0, which leaves the button with no background.
		button.setBackgroundResource(getResId(name, "drawable"));
	}

	/**
	 * NuPlayer is the media framework from Lollipop on unless AwesomePlayer was chosen in the
	 * developer options. Its loops have a short gap.
	 */
	public static boolean DetectNuPlayer(Context context) {
		// Before Lollipop the answer is always false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
		try {
			// SystemProperties is a hidden class, so it is reached through reflection. If the
			// lookup fails, NuPlayer is assumed.
			Class<?> properties = Class.forName("android.os.SystemProperties");
			String awesome = (String) properties.getMethod("get", String.class).invoke(null, "persist.sys.media.use-awesome");
			// Any value other than exactly "true", including an unset property, counts as
			// NuPlayer.
			return !"true".equals(awesome);
		} catch (Exception e) {
			return true;
		}
	}

	public static void reportStatistics(String category, String action) {
		// Needs the tracker that DorvoLor.onCreate creates.
		DorvoLor.getInstance().getTracker().send(new HitBuilders.EventBuilder(category, action).build());
	}

	public static void reportError(String text, boolean fatal) {
		DorvoLor.getInstance().getTracker().send(new HitBuilders.ExceptionBuilder().setDescription(text).setFatal(fatal).build());
	}

	public static String getAppName() {
		return getContext().getString(R.string.app_name);
	}

	public static String getPackageName() {
		return getContext().getPackageName();
	}

	private static PackageInfo getPackageInfo() {
		try {
			return getContext().getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// An empty PackageInfo gives a null versionName and a versionCode of 0.
			return new PackageInfo();
		}
	}

	public static String getVersionName() {
		return getPackageInfo().versionName;
	}

	public static int getAPKVersion() {
		return getPackageInfo().versionCode;
	}

	public static String getFirmwareVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * Billing key handed to the billing library: a placeholder, the app holds no real key.
	 */
	public static String getAppID() {
		return getContext().getString(R.string.app_id);
	}
}
