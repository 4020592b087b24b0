package dorvolor.pack;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import dorvolor.db.XMLDB;
import dorvolor.timer.CDTimerCallback;
import dorvolor.timer.CDTimerSingle;

/**
 * The application: holds the effect database, the sleep timer, the analytics tracker and the
 * activity in front, and reports uncaught exceptions.
 */
public class DorvoLor extends Application {
	private static DorvoLor instance;
	private final String TRACKING_ID = "UA-00000000-0";

	public static boolean Premium = false;
	/**
	 * Audio player choice, the first entry of the saved settings: true plays through OpenMXPlayer.
	 */
	public boolean OMXPlayer = false;
	public XMLDB mDB;
	public CDTimerSingle mCountDownTimer;
	private Tracker mTracker;
	private Activity mCurrentActivity = null;

	public static DorvoLor getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because Utils reaches the context through this instance, which the database
		// load and loadIntData below both use.
		instance = this;

		mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		// The reporter passes each exception on to the handler that was the default before, so the
		// usual crash handling still runs after the report.
		ExceptionReporter reporter = new ExceptionReporter(mTracker, Thread.getDefaultUncaughtExceptionHandler(), this);
		reporter.setExceptionParser(new AnalyticsExceptionParser());
		Thread.setDefaultUncaughtExceptionHandler(reporter);

		mDB = XMLDB.getInstance();
		mDB.loadDatabase(this);

		// A missing or short settings array keeps the MediaPlayer channels.
		int[] settings = Utils.loadIntData(DialogSettings.SETTINGS_FILE);
		OMXPlayer = (settings != null) && (settings.length > 0) && (settings[0] == 1);

		mCountDownTimer = new CDTimerSingle(new CDTimerCallback(this), 0, 1000);
	}

	public Tracker getTracker() {
		return mTracker;
	}

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	public void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
	}
}
