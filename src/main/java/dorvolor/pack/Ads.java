/*
 * Loads a banner into the given AdView and prepares an interstitial, which is then shown only on
 * every third eligible request. The request count and the first-launch time are kept in the ad_app
 * shared preferences, so the cadence carries over between app runs. The doOn methods forward
 * activity lifecycle calls to the banner.
 */
package dorvolor.pack;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Ads {

	/**
	 * With zero days, the time condition holds as soon as the first-launch time is stored, so only
	 * the launch count decides.
	 */
	private final int DAYS_UNTIL_PROMPT = 0;
	private final int LAUNCHES_UNTIL_PROMPT = 3;
	private InterstitialAd interstitial;

	private AdView adView;

	/**
	 * The DorvoLor singleton must already exist, because the interstitial is built from its
	 * application context.
	 */
	public Ads(AdView av) {
		adView = av;
		AdRequest adRequest = new AdRequest.Builder()
								.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)				 //Emulator					
								.addTestDevice("6A3BBDAD5009148C02C90634DD149BBD")			 //Galaxy S5
								.addTestDevice("0CF2D27CFA2581B09A890A92B92BC07C")			 //Galaxy S5
								.addTestDevice("02738C7083BC48CEB322579B9F3B9FFD")			 //Nexus 7
								.addTestDevice("43D0EDC5C958D9429728ABD7E8F63527")			 //Ascend
								.addTestDevice("7520021886A75F1914860E1E4130D198")			 //Galaxy S3
								.addTestDevice("3AE3F8E19F270C02C19BF1FDCE4381DE")			 //Stash tablet
								.build();
		
		adView.loadAd(adRequest);
		
		
		// Create the interstitial and set the adUnitId
		interstitial = new InterstitialAd(DorvoLor.getInstance().getApplicationContext());
		
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		// and load the interstitial with an ad request.
		AdRequest adRequestI = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)				 //Emulator					
					.addTestDevice("6A3BBDAD5009148C02C90634DD149BBD")			 //Galaxy S5
					.addTestDevice("0CF2D27CFA2581B09A890A92B92BC07C")			 //Galaxy S5
					.addTestDevice("02738C7083BC48CEB322579B9F3B9FFD")			 //Nexus 7
					.addTestDevice("43D0EDC5C958D9429728ABD7E8F63527")			 //Ascend
					.addTestDevice("7520021886A75F1914860E1E4130D198")			 //Galaxy S3
					.addTestDevice("3AE3F8E19F270C02C19BF1FDCE4381DE")			 //Stash tablet
					.addTestDevice("18139261F2F202DFF156681A669517AA")
					.build();
        interstitial.loadAd(adRequestI);
	}

	/**
	 * Because && stops early, check_show_Interstitial runs only while an ad is loaded, so requests
	 * made with nothing loaded do not advance the count.
	 */
	public void displayInterstitial() {
	    // If the interstitial is loaded when we're ready to show it, display it!
		if (interstitial.isLoaded() && check_show_Interstitial()) {
            interstitial.show();
        }
	}
	
	/**
	 * Counts each call and returns true once the count reaches LAUNCHES_UNTIL_PROMPT, then resets
	 * it to zero. For example, calls one and two store 1 and 2 and return false, and call three
	 * stores 0 and returns true.
	 */
	private boolean check_show_Interstitial(){
		
		boolean showInt;
		
		SharedPreferences prefs = DorvoLor.getInstance().getApplicationContext().getSharedPreferences("ad_app", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		long launch_count = prefs.getLong("ad_launch_count", 0) + 1;
		editor.putLong("ad_launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("ad_date_firstlaunch", 0);
		// Zero means no launch time has been stored yet, so the current time is saved once and
		// kept after that.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("ad_date_firstlaunch", date_firstLaunch);
		}
		
		showInt = false;

		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showInt = true;
				editor.putLong("ad_launch_count", 0);
			}
		}

		// commit writes synchronously, so the new count and time are stored before the method
		// returns.
		editor.commit();
		
		return showInt;
	}
	
	public void doOnResume() {
		if (adView != null) {
			adView.resume();
		}
	}

	public void doOnPause() {
		if (adView != null) {
			adView.pause();
		}
	}

	public void doOnDestroy() {
		if (adView != null) {
			adView.destroy();
		}
	}
}
