/*
 * A frameless, untitled dialog that shows the raw changelog resource, parsed as HTML, in a text
 * view. One button closes it.
 */
package dorvolor.pack;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogWhatsNew extends DialogFragment {
	
	
	
	static DialogWhatsNew newInstance() {
		DialogWhatsNew f = new DialogWhatsNew();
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
	        View view = inflater.inflate(R.layout.dialog_whatsnew, container);
	        Dialog dialog = getDialog();
			// Window features must be requested before the returned view becomes the dialog's
			// content.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
	        // Touching outside closes the dialog, just as the button does.
	        dialog.setCanceledOnTouchOutside(true);
	        
	        TextView text = (TextView) view.findViewById(R.id.newsText); 
	        // The whole file is read and parsed each time the view is created, and its HTML tags
	        // supply the formatting.
	        text.setText(Html.fromHtml(Utils.readRawTextFile(R.raw.changelog)));
	        
	        Button ok = (Button) view.findViewById(R.id.okBtn_howto); 
	        ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}        	
	         });	        
	        
	        return view;
	  }
}
