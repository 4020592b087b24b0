/*
 * Loads two raw XML resources into in-memory lists of string maps and answers lookups on them.
 * loadDatabase reads the elements resource into elementsList, then the sessions resource into
 * itemDetailsList and itemList. The last two are filled in step, so index i of each describes the
 * same <item>. Every field is read through XMLParser.getValue and stored as a string under one of
 * the KEY_ constants, so callers parse numbers and flags themselves. The lists are shared through
 * the getInstance singleton and are cleared and refilled in place on each load, so a reference
 * taken from a getter sees later reloads.
 */
package dorvolor.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import dorvolor.pack.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLDB {
	/**
	 * Each key is used both as an XML child tag name and as the map key for its value, so renaming
	 * one changes the XML format the loaders expect.
	 */
	public final static String KEY_ID = "id";
	public final static String KEY_TITLE = "title";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_BACKGROUND_ID = "background_id";
	public static final String KEY_IMAGE_ID = "image_id";
	public static final String KEY_PLAYONE_ACTIVE = "playone_active";

	public static final String KEY_EFFECT_ID = "effect_id";
	public static final String KEY_EFFECT_LIST_ID = "effect_list_id";
	public static final String KEY_EFFECT_RAID_ACTIVE = "effect_raid_active";
	public static final String KEY_EFFECT_FQ = "effect_fq";
	public static final String KEY_EFFECT_RANDOMFQ_ACTIVE = "effect_randomfq_active";
	public static final String KEY_EFFECT_RATE = "effect_rate";
	public static final String KEY_EFFECT_ACTIVE = "effect_active";
	public static final String KEY_EFFECT_STARTDELAY = "effect_startdelay";

	// other usage
	public static final String KEY_EFFECT_NAME = "effect_name";
	public static final String KEY_EFFECT_IMAGE = "effect_image"; // image
	public static final String KEY_EFFECT_RID = "effect_rid"; // resource id
	public static final String KEY_EFFECT_RAID = "effect_raid"; // subitem resource id
	public static final String KEY_EFFECT_RATE_DYNAMIC = "effect_rate_dynamic";

	/**
	 * Attribute read from the first <list> element by getItemResourceListName.
	 */
	public static final String ATT_LIST_NAME = "name";

	// xml node keys
	public static final String KEY_LIST = "list";
	public static final String KEY_ITEM = "item"; // parent node
	public static final String KEY_SUBITEM = "subitem";

	/**
	 * Created lazily by getInstance; the public constructor still allows separate instances that
	 * do not share these lists.
	 */
	private static XMLDB _instance = null;

	/**
	 * One list of subitem maps per session <item>, in document order, kept parallel to
	 * itemDetailsList.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> itemList = new ArrayList<ArrayList<HashMap<String, String>>>();
	/**
	 * Top-level fields of each session <item>, one map per item.
	 */
	private ArrayList<HashMap<String, String>> itemDetailsList = new ArrayList<HashMap<String, String>>();
	/**
	 * One map per <item> of the elements resource; getElement searches this list.
	 */
	private ArrayList<HashMap<String, String>> elementsList = new ArrayList<HashMap<String, String>>();

	public XMLDB() {
	}

	public static XMLDB getInstance() {
		if (_instance == null) {
			_instance = new XMLDB();
		}
		return _instance;
	}

	public ArrayList<ArrayList<HashMap<String, String>>> getItemList() {
		return itemList;
	}

	public ArrayList<HashMap<String, String>> getItemDetailList() {
		return itemDetailsList;
	}

	public ArrayList<HashMap<String, String>> getElementsList() {
		return elementsList;
	}

	/**
	 * Parses the given raw resource on every call and returns a new list holding only title and
	 * effect_id for each <item>; nothing is cached or stored in the fields.
	 */
	public ArrayList<HashMap<String, String>> getItemResourceList(Context c, int resID) {
		ArrayList<HashMap<String, String>> rlist = new ArrayList<HashMap<String, String>>();
		XMLParser parser = new XMLParser();
		String xml = parser.readTextFile(c.getResources().openRawResource(resID));
		Document doc = parser.getDomElement(xml); // getting DOM element

		NodeList nl = doc.getElementsByTagName(KEY_ITEM);
		// looping through all item nodes <item>
		for (int i = 0; i < nl.getLength(); i++) {
			// creating new HashMap
			Element e = (Element) nl.item(i);
			HashMap<String, String> dmap = new HashMap<String, String>();
			dmap.put(KEY_TITLE, parser.getValue(e, KEY_TITLE));
			dmap.put(KEY_EFFECT_ID, parser.getValue(e, KEY_EFFECT_ID));
			rlist.add(dmap);
		}
		return rlist;
	}

	/**
	 * Returns the name attribute of the first <list> element, or null when resID is not positive
	 * or the document has no <list>, so callers must handle null.
	 */
	public String getItemResourceListName(Context c, int resID) {
		String s = null;
		if (resID > 0) {
			XMLParser parser = new XMLParser();
			String xml = parser.readTextFile(c.getResources().openRawResource(resID));
			Document doc = parser.getDomElement(xml); // getting DOM element

			NodeList nl = doc.getElementsByTagName(KEY_LIST);

			if (nl != null && nl.getLength() > 0) {
				Element e = (Element) nl.item(0);
				s = parser.getAttribute(e, ATT_LIST_NAME);
			}
		}
		return s;
	}

	/**
	 * The list is cleared only after reading and parsing, so if either step throws, the previous
	 * elements stay in place.
	 */
	protected void loadElements(Context c, int resID) {
		XMLParser parser = new XMLParser();
		String xml = parser.readTextFile(c.getResources().openRawResource(resID));
		Document doc = parser.getDomElement(xml); // getting DOM element
		NodeList nl = doc.getElementsByTagName(KEY_ITEM);
		elementsList.clear();
		// looping through all item nodes <item>
		for (int i = 0; i < nl.getLength(); i++) {
			// creating new HashMap
			Element e = (Element) nl.item(i);
			HashMap<String, String> dmap = new HashMap<String, String>();
			dmap.put(KEY_EFFECT_ID, parser.getValue(e, KEY_EFFECT_ID));
			dmap.put(KEY_EFFECT_RID, parser.getValue(e, KEY_EFFECT_RID));
			dmap.put(KEY_EFFECT_RAID, parser.getValue(e, KEY_EFFECT_RAID));
			dmap.put(KEY_EFFECT_NAME, parser.getValue(e, KEY_EFFECT_NAME));
			dmap.put(KEY_EFFECT_IMAGE, parser.getValue(e, KEY_EFFECT_IMAGE));
			elementsList.add(dmap);
		}
	}

	/**
	 * Adds exactly one entry to itemDetailsList and one to itemList for each <item>, which keeps
	 * their indices aligned; an item with no subitems still gets an empty list.
	 */
	protected void loadSessions(Context c, int resID) {
		XMLParser parser = new XMLParser();
		String xml = parser.readTextFile(c.getResources().openRawResource(resID));
		Document doc = parser.getDomElement(xml); // getting DOM element
		NodeList nl = doc.getElementsByTagName(KEY_ITEM);
		itemList.clear();
		itemDetailsList.clear();
		// looping through all item nodes <item>
		for (int i = 0; i < nl.getLength(); i++) {
			// creating new HashMap
			Element e = (Element) nl.item(i);
			HashMap<String, String> dmap = new HashMap<String, String>();
			dmap.put(KEY_ID, parser.getValue(e, KEY_ID));
			dmap.put(KEY_TITLE, parser.getValue(e, KEY_TITLE));
			dmap.put(KEY_DESCRIPTION, parser.getValue(e, KEY_DESCRIPTION));
			dmap.put(KEY_BACKGROUND_ID, parser.getValue(e, KEY_BACKGROUND_ID));
			dmap.put(KEY_IMAGE_ID, parser.getValue(e, KEY_IMAGE_ID));
			dmap.put(KEY_PLAYONE_ACTIVE, parser.getValue(e, KEY_PLAYONE_ACTIVE));
			itemDetailsList.add(dmap);

			ArrayList<HashMap<String, String>> subitemList = new ArrayList<HashMap<String, String>>();

			// getElementsByTagName matches all descendants, not only direct children, and returns
			// them in document order.
			NodeList snl = e.getElementsByTagName(KEY_SUBITEM);

			for (int j = 0; j < snl.getLength(); j++) {
				Element se = (Element) snl.item(j);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put(KEY_EFFECT_ID, parser.getValue(se, KEY_EFFECT_ID));
				map.put(KEY_EFFECT_LIST_ID, parser.getValue(se, KEY_EFFECT_LIST_ID));

				map.put(KEY_EFFECT_RAID_ACTIVE, parser.getValue(se, KEY_EFFECT_RAID_ACTIVE));
				map.put(KEY_EFFECT_FQ, parser.getValue(se, KEY_EFFECT_FQ));

				map.put(KEY_EFFECT_RANDOMFQ_ACTIVE, parser.getValue(se, KEY_EFFECT_RANDOMFQ_ACTIVE));

				map.put(KEY_EFFECT_RATE, parser.getValue(se, KEY_EFFECT_RATE));
				map.put(KEY_EFFECT_RATE_DYNAMIC, parser.getValue(se, KEY_EFFECT_RATE_DYNAMIC));
				map.put(KEY_EFFECT_ACTIVE, parser.getValue(se, KEY_EFFECT_ACTIVE));
				map.put(KEY_EFFECT_STARTDELAY, parser.getValue(se, KEY_EFFECT_STARTDELAY));

				// adding HashList to ArrayList
				subitemList.add(map);
			}

			// adding sub subitem list to itemList
			itemList.add(subitemList);

		}
	}

	/**
	 * Linear scan that returns the first element map whose effect_id equals eID ignoring case, or
	 * null when none does; a null eID matches nothing because equalsIgnoreCase(null) is false.
	 */
	public HashMap<String, String> getElement(String eID) {
		for (Iterator<HashMap<String, String>> iterator = elementsList.iterator(); iterator.hasNext();) {
			HashMap<String, String> map = iterator.next();
			if (map.get(KEY_EFFECT_ID).equalsIgnoreCase(eID)) {
				return map;
			}
		}

		return null;
	}

	/**
	 * Elements are loaded before sessions, and each call replaces the earlier contents of all
	 * three lists.
	 */
	public void loadDatabase(Context c) {
		loadElements(c, R.raw.elements);
		loadSessions(c, R.raw.sessions);
	}
}
