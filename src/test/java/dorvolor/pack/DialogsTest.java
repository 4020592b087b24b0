/*
 * Opens each dialog of ActivityMain and checks its content, the intents it starts and what it
 * writes. Most dialogs are DialogFragments found by tag. The dialogs covered are the menu,
 * settings, about, what's new, other apps, premium purchase, ads and the rate prompt. With
 * checkActivities(true), Robolectric makes startActivity fail for intents that no installed
 * activity handles, and that is how the no-store toast is reached. Started intents are read back
 * from the activity or application shadow.
 */
package dorvolor.pack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class DialogsTest extends AppHost {

	/**
	 * Returns null once the fragment with that tag has been dismissed, which several tests assert.
	 */
	private android.app.DialogFragment fragment(String tag) {
		return (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	private View dialogView(String tag) {
		return fragment(tag).getView();
	}

	/**
	 * Clicks a view inside a dialog fragment, then runs the looper so that the work its handler
	 * posted completes.
	 */
	private void clickIn(String tag, int id) {
		dialogView(tag).findViewById(id).performClick();
		idle();
	}

	/**
	 * Each call consumes one started intent; null means nothing was started since the last read.
	 */
	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void menuItemsOpenTheirDialogsAndIntentsAndAreReported() {
		start();
		// What's new opens on the first launch and would otherwise sit over the menu dialog.
		fragment("whatsnew_dialog").dismiss();
		// Expected result of each menu position, in order: a dialog tag, the store link, or the
		// MIME type wrapped in a chooser.
		String[] opens = {"timer_dialog", "settings_dialog", "whatsnew_dialog", "ourapps_dialog", "market://details?id=dorvolor.pack",
				"text/plain", "message/rfc822", "premium_dialog", "about_dialog"};
		for (int i = 0; i < opens.length; i++) {
			// The menu closes after each choice, so it is reopened for every position.
			click(R.id.menuBtn);
			ListView list = dialogView("menu_dialog").findViewById(R.id.menuList);
			assertEquals(opens.length, list.getAdapter().getCount());
			// Each row shows a left compound drawable as its icon.
			assertNotNull(((TextView) list.getAdapter().getView(i, null, list)).getCompoundDrawables()[0]);
			list.performItemClick(null, i, i);
			idle();
			if (opens[i].endsWith("_dialog")) {
				assertTrue(opens[i], fragment(opens[i]).isVisible());
				fragment(opens[i]).dismiss();
				idle();
			} else if (opens[i].startsWith("market")) {
				assertEquals(opens[i], nextStarted().getDataString());
			} else {
				Intent chooser = nextStarted();
				assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
				assertEquals(opens[i], ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
			}
		}
		// One of the items logged a SHARE action to the Tracker tag.
		assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("action=SHARE")));
		// With no store app the rate item tells the user so.
		shadowOf(app).checkActivities(true);
		click(R.id.menuBtn);
		ListView list = dialogView("menu_dialog").findViewById(R.id.menuList);
		// Position 4 is the rate item, the one whose expected result above is the market link.
		list.performItemClick(null, 4, 4);
		idle();
		assertEquals("未找到应用商店", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsSwitchThePlayerEngineAndPersist() throws Exception {
		// Registers a decoder and extractor tracks so that OpenMXPlayer can run under Robolectric.
		OpenMXHost.provideDecoders(app);
		start();
		Utils.showFragmentDialog(activity, Utils.menuItems.SETTINGS.toString());
		idle();
		((CheckBox) dialogView(DialogSettings.DIALOG_TAG).findViewById(R.id.ds_checkAudioPlayer)).setChecked(true);
		((CheckBox) dialogView(DialogSettings.DIALOG_TAG).findViewById(R.id.ds_checkDisplayTimer)).setChecked(true);
		// The listener is added before OK so that it counts the bytes from the channels that this
		// click restarts.
		OpenMXHost.Written written = OpenMXHost.listen();
		clickIn(DialogSettings.DIALOG_TAG, R.id.ds_okBtn);
		// Index 0 is the audio player box and index 2 the timer display box; index 1 was left
		// alone and stays 0.
		assertArrayEquals(new int[] {1, 0, 1}, Utils.loadIntData(DialogSettings.SETTINGS_FILE));
		assertTrue(DorvoLor.getInstance().OMXPlayer);
		assertTrue(service.isPlaying());
		// The restarted channels decode through OpenMXPlayer into an AudioTrack.
		written.await(1);
		// The next start reads the choice back.
		DorvoLor.getInstance().OMXPlayer = false;
		// onCreate is rerun by hand to show that the flag is read back from the settings file
		// rather than kept in memory.
		DorvoLor.getInstance().onCreate();
		assertTrue(DorvoLor.getInstance().OMXPlayer);
		Utils.showFragmentDialog(activity, Utils.menuItems.SETTINGS.toString());
		idle();
		assertTrue(((CheckBox) dialogView(DialogSettings.DIALOG_TAG).findViewById(R.id.ds_checkDisplayTimer)).isChecked());
	}

	@Test
	public void aboutShowsLegalTextVersionAndLinks() {
		start();
		// Marking premium as bought makes the about text name the premium edition.
		activity.bp.markPurchased(activity.SKU_PREMIUM);
		Utils.showFragmentDialog(activity, Utils.menuItems.ABOUT.toString());
		idle();
		assertTrue(((TextView) dialogView("about_dialog").findViewById(R.id.legalText)).getText().toString().contains("使用条款"));
		TextView info = dialogView("about_dialog").findViewById(R.id.infoText);
		assertTrue(info.getText().toString().contains("雷雨之声"));
		assertTrue(info.getText().toString().contains("高级版 Version 1.0"));
		// The info text carries exactly two links.
		assertEquals(2, ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class).length);
		clickIn("about_dialog", R.id.okBtn_about);
		assertNull(fragment("about_dialog"));
	}

	@Test
	public void whatsNewShowsOncePerVersion() {
		start();
		assertTrue(((TextView) dialogView("whatsnew_dialog").findViewById(R.id.newsText)).getText().toString().contains("版本 1.0"));
		clickIn("whatsnew_dialog", R.id.okBtn_howto);
		assertNull(fragment("whatsnew_dialog"));
		// A brand-new activity stands for the next launch, and what's new stays closed because
		// this version was already seen.
		activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		idle();
		assertNull(fragment("whatsnew_dialog"));
	}

	@Test
	public void ourAppsOpensTheStoreOnAnyTapButOk() {
		start();
		Utils.showFragmentDialog(activity, Utils.menuItems.OURAPPS.toString());
		idle();
		// Tapping the promo image opens the store page of the promoted app.
		clickIn("ourapps_dialog", R.id.imagePromo);
		assertEquals("market://details?id=sleepandrelax.nature.sounds", nextStarted().getDataString());
		clickIn("ourapps_dialog", R.id.buttonDownload);
		// The download button also starts an intent while a store can be resolved.
		assertNotNull(nextStarted());
		shadowOf(app).checkActivities(true);
		clickIn("ourapps_dialog", R.id.buttonDownload);
		assertEquals("未找到应用商店", ShadowToast.getTextOfLatestToast());
		clickIn("ourapps_dialog", R.id.okBtn_ourapps);
		// OK only closes the dialog and starts no intent.
		assertNull(nextStarted());
		assertNull(fragment("ourapps_dialog"));
	}

	@Test
	public void premiumPurchaseEndsUnpaidUntilMarkedPaidThenAdsGo() {
		start();
		click(R.id.premiumBtn);
		// Confirming the premium dialog starts a purchase that ends in a logged billing error and
		// leaves the app unpaid.
		clickIn("premium_dialog", R.id.okBtn_howto);
		assertFalse(DorvoLor.Premium);
		assertTrue(ShadowLog.getLogsForTag("DorvoLor").stream().anyMatch(l -> l.msg.startsWith("Billing error")));
		assertNotNull(view(R.id.adView));
		// markPurchased reports a completed purchase, and premium turns on at once, removing the
		// banner and emptying its container.
		activity.bp.markPurchased(activity.SKU_PREMIUM);
		assertTrue(DorvoLor.Premium);
		assertNull(view(R.id.adView));
		assertEquals(0, ((ViewGroup) view(R.id.iad)).getChildCount());
		click(R.id.premiumBtn);
		// A tap after the purchase shows an alert whose message starts with Thank you.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Thank you"));
	}

	@Test
	public void bannerLoadsAndEveryThirdBackPressShowsTheInterstitial() {
		start();
		// The test banner shows the text 广告.
		assertEquals("广告", text(R.id.adView));
		// Back presses 3 and 6 each show one toast, the interstitial, while presses 1, 2, 4 and 5
		// show none.
		for (int i = 1; i <= 6; i++) {
			int shown = ShadowToast.shownToastCount();
			activity.onBackPressed();
			assertEquals(i % 3 == 0 ? shown + 1 : shown, ShadowToast.shownToastCount());
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("插页广告"));
	}

	@Test
	public void ratePromptAppearsWhenDueAndRateOpensTheStore() {
		// Seeds the rater's preferences with six launches and a first launch four days ago, so the
		// prompt is due on this start.
		app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		start();
		AlertDialog rate = null;
		// The rate prompt is picked out of all shown dialogs by its title.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && "为 雷雨之声 评分".equals(shadowOf((AlertDialog) d).getTitle().toString())) rate = (AlertDialog) d;
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=dorvolor.pack", shadowOf(app).getNextStartedActivity().getDataString());
		// Rating sets dontshowagain, so the prompt stops coming back on its own.
		assertTrue(app.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
		// With no store app the prompt's rate button tells the user so.
		app.getSharedPreferences("apprater", 0).edit().putBoolean("dontshowagain", false).commit();
		// With the flag cleared, app_launched shows the prompt once more, and this time the store
		// check is on.
		DialogRate.app_launched(activity);
		shadowOf(app).checkActivities(true);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("未找到应用商店", ShadowToast.getTextOfLatestToast());
	}
}
