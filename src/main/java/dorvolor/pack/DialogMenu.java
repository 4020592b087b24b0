/*
 * Shows the main menu as a list dialog whose entries, and their order, come from the lines of the
 * menu raw resource. Each click reports a statistic, dismisses the dialog and passes the item id
 * to the listener given to newInstance. It then opens the matching dialog, store page, share
 * chooser or feedback email. Item ids are the toString values of Utils.menuItems, while resource
 * lines are matched against the enum names.
 */
package dorvolor.pack;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

//Main menu dialog
public class DialogMenu extends DialogFragment {

	/**
	 * Raw lines of the menu resource, kept after initMenuList has turned them into data.
	 */
	private ArrayList<String> menuValues;

	/**
	 * Set only through newInstance, so an instance created any other way has no listener and
	 * makeCallBack does nothing.
	 */
	private IMenuListener callback = null;

	static DialogMenu newInstance(IMenuListener ml) {
		DialogMenu f = new DialogMenu();
		f.callback = ml;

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
		View view = inflater.inflate(R.layout.dialog_menu, container); // layout
																		// of
																		// dialog

		Dialog dialog = getDialog();
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(true); // Dismiss on lateral touch

		// Take the list from resources
		data = new ArrayList<HashMap<String, String>>();
		// data is recreated before filling, so building the view again never duplicates entries.
		initMenuList();

		ListView lv = (ListView) view.findViewById(R.id.menuList);

		MenuArrayAdapter adapter = new MenuArrayAdapter(data);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// position indexes data directly because the adapter shows data in the same order.
				HashMap<String, String> mi = data.get(position);

				// Update analytics
				Utils.reportStatistics("MENU", mi.get("id"));

				dismiss();

				// make a call back...
				makeCallBack(mi.get("id"));

				// Operations for different menuItems
				if (mi.get("id") == Utils.menuItems.SETTINGS.toString()) {
					Utils.showFragmentDialog(getActivity(), mi.get("id"));
				}
				if (mi.get("id") == Utils.menuItems.TIMER.toString()) {
					Utils.showFragmentDialog(getActivity(), mi.get("id"));
				}				
				if (mi.get("id") == Utils.menuItems.OURAPPS.toString()) {
					Utils.showFragmentDialog(getActivity(), mi.get("id"));
				}
				if (mi.get("id") == Utils.menuItems.NEW.toString()) {
					Utils.showFragmentDialog(getActivity(), mi.get("id"));
				}
				if (mi.get("id") == Utils.menuItems.RATE.toString()) {
					showRateDialog();
				}
				if (mi.get("id") == Utils.menuItems.SHARE.toString()) {
					showShareDialog();
				}
				if (mi.get("id") == Utils.menuItems.FEEDBACK.toString()) {
					sendFeedbackDialog();
				}
				if (mi.get("id") == Utils.menuItems.HELP.toString()) {
				}
				if (mi.get("id") == Utils.menuItems.ABOUT.toString()) {
					Utils.showFragmentDialog(getActivity(), mi.get("id"));
				}
			}
		});

		return view;
	}

	private void makeCallBack(String mi) {
		if (callback != null) {
			callback.doOnMenuPressed(mi);
		}
	}

	/**
	 * Menu entries as maps with id, title and imageid keys; initMenuList builds them, and the
	 * adapter and click handler read them.
	 */
	private ArrayList<HashMap<String, String>> data;

	/**
	 * Shows each menu item's title beside the drawable its imageid names.
	 */
	private class MenuArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
		/**
		 * The root of menu_item must be a TextView, because getView casts the row returned by
		 * super.getView.
		 */
		MenuArrayAdapter(ArrayList<HashMap<String, String>> items) {
			super(getActivity(), R.layout.menu_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView reuses convertView when it can and sets the map's toString as the
			// text, which the next lines replace with the title.
			TextView row = (TextView) super.getView(position, convertView, parent);
			HashMap<String, String> item = getItem(position);
			row.setText(item.get("title"));
			// The imageid name is resolved to a drawable id and drawn left of the text; the three
			// zeros leave the other sides empty.
			row.setCompoundDrawablesWithIntrinsicBounds(Utils.getResId(item.get("imageid"), "drawable"), 0, 0, 0);
			return row;
		}
	}

	/**
	 * image is a drawable resource name, not an id; the adapter resolves it later.
	 */
	private HashMap<String, String> addItem(String id, String title, String image) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("id", id);
		item.put("title", title);
		item.put("imageid", image);
		return item;
	}

	/**
	 * Each line has its spaces removed and is compared with the enum names ignoring case, so "
	 * about " adds ABOUT. Unknown lines add nothing, repeated lines add repeated entries, and
	 * entries keep the file's order.
	 */
	private void initMenuList() {
		menuValues = Utils.readRawTextFileInArray(R.raw.menu);

		if (menuValues != null) {
			for (int i = 0; i < menuValues.size(); i++) {
				String s = menuValues.get(i).replace(" ", "");
				if (s.equalsIgnoreCase(Utils.menuItems.OURAPPS.name())) {
					data.add(addItem(Utils.menuItems.OURAPPS.toString(), "我们的其他应用", "ourapps"));
				}
				if (s.equalsIgnoreCase(Utils.menuItems.TIMER.name())) {
					data.add(addItem(Utils.menuItems.TIMER.toString(), "计时器", "timer"));
				}
				if (s.equalsIgnoreCase(Utils.menuItems.SETTINGS.name())) {
					data.add(addItem(Utils.menuItems.SETTINGS.toString(), "设置", "settings"));
				}
				if (s.equalsIgnoreCase(Utils.menuItems.NEW.name())) {
					data.add(addItem(Utils.menuItems.NEW.toString(), "新版本内容", "wnew"));
				}
				if (s.equalsIgnoreCase(Utils.menuItems.FANPAGE.name())) {
					data.add(addItem(Utils.menuItems.FANPAGE.toString(), "Facebook fan page", "facebook"));
				}
				if (s.equalsIgnoreCase(Utils.menuItems.RATE.name())) {
					data.add(addItem(Utils.menuItems.RATE.toString(), "喜欢雨声 - 为我们评分!", "like"));
				}
				if (s.equalsIgnoreCase(Utils.menuItems.SHARE.name())) {
					data.add(addItem(Utils.menuItems.SHARE.toString(), "分享给朋友", "share"));
				}
				if (s.equalsIgnoreCase(Utils.menuItems.FEEDBACK.name())) {
					data.add(addItem(Utils.menuItems.FEEDBACK.toString(), "填写反馈意见", "email"));
				}
				if (s.equalsIgnoreCase(Utils.menuItems.BUY.name())) {
					data.add(addItem(Utils.menuItems.BUY.toString(), "移除广告", "premium"));
				}
				if (s.equalsIgnoreCase(Utils.menuItems.HELP.name())) {
					data.add(addItem(Utils.menuItems.HELP.toString(), "使用指南", "help"));
				}
				if (s.equalsIgnoreCase(Utils.menuItems.ABOUT.name())) {
					data.add(addItem(Utils.menuItems.ABOUT.toString(), "关于", "info"));
				}
			}
		}
	}

	/**
	 * Opens a chooser for apps that accept plain text, with a subject naming the app and a body
	 * linking to its store page built from the package name.
	 */
	private void showShareDialog() {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out "
				+ Utils.getAppName());
		i.putExtra(
				android.content.Intent.EXTRA_TEXT,
				"Hello, I found a really cool app, be sure to check it out on http://play.google.com/store/apps/details?id="
						+ Utils.getPackageName());
		getActivity().startActivity(Intent.createChooser(i, "分享途径:"));
	}

	/**
	 * message/rfc822 steers the chooser toward email apps. The body starts with blank lines for
	 * the user's text, followed by the version, firmware and device model below a separator.
	 */
	private void sendFeedbackDialog() {
		Intent Email = new Intent(Intent.ACTION_SEND);
		Email.setType("message/rfc822");
		Email.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
		Email.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + Utils.getAppName());
		Email.putExtra(Intent.EXTRA_TEXT, "\n\r" + "\n\r" + "\n\r" + "\n\r"
				+ "------------" + "\r" + "\n" + "Application version: "
				+ Utils.getVersionName() + "\r" + "\n" + "Device Build: "
				+ Utils.getFirmwareVersion() + "\r" + "\n" + "Device Model: "
				+ Utils.getDeviceName());
		getActivity().startActivity(Intent.createChooser(Email, "发送反馈意见:"));
	}

	/**
	 * Opens this app's own store listing.
	 */
	private void showRateDialog() {
		Utils.openStoreListing(getActivity(), Utils.getPackageName());
	}

}
