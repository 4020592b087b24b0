/*
 * Shows a promotion dialog in which most of the area sends the user to another app's store
 * listing. The root layout, each of its direct children, the promo image and the download button
 * all use this fragment's onClick, which reports a statistic and opens that listing. Only the OK
 * button dismisses the dialog instead.
 */
package dorvolor.pack;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

public class DialogOurApps extends DialogFragment implements View.OnClickListener {

	private ImageView mRootImage;
	private ViewGroup mRootLayout;
	private Button mDownloadButton, mOkButton;

	static DialogOurApps newInstance() {
		DialogOurApps f = new DialogOurApps();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyDialogTheme);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ourapps, container); // layout of dialog

        Dialog dialog = getDialog();
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(true);	//Dismiss on lateral touch
        
		mRootLayout = (ViewGroup) view.findViewById(R.id.layout1);
		mRootLayout.setOnClickListener(this);
		setOnClickListeners(mRootLayout);
		
		mRootImage = (ImageView) view.findViewById(R.id.imagePromo);
		mRootImage.setOnClickListener(this);
		
		mDownloadButton = (Button) view.findViewById(R.id.buttonDownload);
		mDownloadButton.setOnClickListener(this);
		
		//okBtn_ourapps
		mOkButton = (Button) view.findViewById(R.id.okBtn_ourapps);
		// Set after setOnClickListeners, so this listener wins even if the OK button is a direct
		// child of the root layout.
		mOkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return view;
    }
    
	/**
	 * Covers only the direct children of vg, not deeper descendants, and makes each one clickable
	 * so views that normally ignore taps still receive them.
	 */
	private void setOnClickListeners(ViewGroup vg) {
	    for (int i = 0; i < vg.getChildCount(); i++) {
	    	View nextChild = vg.getChildAt(i);
	    	nextChild.setClickable(true);
	    	nextChild.setOnClickListener(this);
	    }
	}

	/**
	 * Every view registered with this listener opens the same listing, whichever one was tapped.
	 */
	@Override
	public void onClick(View arg0) {
		downloadDorvoLor();
	}
	
	/**
	 * Records a MENU statistic before leaving for the store listing.
	 */
	public void downloadDorvoLor() {
	    //Update analytics
	    Utils.reportStatistics("MENU", "DOWNLOAD_LUSITY");
		Utils.openStoreListing(getActivity(), "sleepandrelax.nature.sounds");
	}

}
