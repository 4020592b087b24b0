/*
 * A frameless, untitled dialog with one button. Pressing the button reports the BUY menu item to
 * the listener passed to newInstance and then closes the dialog. The listener is kept in a static
 * field, so all instances share it and it outlives any single dialog.
 */
package dorvolor.pack;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

public class DialogPremium extends DialogFragment {	
	private static IMenuListener callback = null;
	
	
	static DialogPremium newInstance(IMenuListener ml) {
		DialogPremium f = new DialogPremium();
		// The listener is stored statically, not in fragment arguments, so each call replaces it
		// for every existing instance too.
		callback = ml;
		return f;
	}
	
	private void makeCallBack(String mi) {
		// With no listener set, the button only closes the dialog.
		if (callback != null)
			callback.doOnMenuPressed(mi);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyDialogTheme);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		    
	        View view = inflater.inflate(R.layout.dialog_premium, container);
	        
	        Dialog dialog = getDialog();
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); //Hide title bar
	        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
	        dialog.setCanceledOnTouchOutside(true);
	        
	        Button ok = (Button) view.findViewById(R.id.okBtn_howto); 
	        ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					makeCallBack(Utils.menuItems.BUY.toString());
					dismiss();
				}        	
	         });	        
	        
	        return view;
	  }
}
