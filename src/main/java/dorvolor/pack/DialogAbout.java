/*
 * Shows an about dialog with legal text and an app info block, both read from raw resources and
 * rendered as HTML. The OK button or a touch outside the dialog closes it.
 */
package dorvolor.pack;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogAbout extends DialogFragment {

	static DialogAbout newInstance() {
		DialogAbout f = new DialogAbout();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set in onCreate because the style must be fixed before the fragment builds its dialog.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyDialogTheme);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_about, container); // layout of dialog
        
    	Dialog dialog = getDialog();
		// requestFeature must run before the dialog's content is set, which happens after
		// onCreateView returns, so this call cannot move later.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(true);	//Dismiss on lateral touch
        
    	//Fill legal
    	TextView tv = (TextView)view.findViewById(R.id.legalText);
    	// The legal resource is parsed as HTML, so its tags become formatting instead of appearing
    	// as text.
    	tv.setText(Html.fromHtml(Utils.readRawTextFile(R.raw.legal)));
    	
    	//Fill info
    	TextView tv1 = (TextView)view.findViewById(R.id.infoText);
    	// The premium label is added only when DorvoLor.Premium is set. Linkify then turns URLs
    	// and email addresses in the info text into links.
    	tv1.setText(Html.fromHtml("<h3>" + Utils.getAppName() + "</h3>" + (DorvoLor.Premium ? getResources().getString(R.string.premium_premium) : "") + " Version " + Utils.getVersionName() + "<br>" + Utils.readRawTextFile(R.raw.info)));
    	Linkify.addLinks(tv1, Linkify.ALL);

    	Button OkButton = (Button)view.findViewById(R.id.okBtn_about);
		OkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
    	
    	return view;
    }
}
