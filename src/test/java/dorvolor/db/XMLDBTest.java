/*
 * Checks that XMLDB parses the raw elements data into six effects and one session of six entries.
 * It also checks that the lookups by effect id and by raw resource id return the matching maps, or
 * null for unknown keys.
 */
package dorvolor.db;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import dorvolor.pack.R;

@RunWith(RobolectricTestRunner.class)
public class XMLDBTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void loadsEffectsAndSessionsFromTheRawData() {
		XMLDB db = new XMLDB();
		db.loadDatabase(context);
		// A second load must not add to the lists, so the count below is still 6.
		db.loadDatabase(context);
		assertEquals(6, db.getElementsList().size());
		assertEquals("thunder_1,thunder_2,thunder_3", db.getElement("4").get(XMLDB.KEY_EFFECT_RAID));
		// An effect with no raid list maps to an empty string, not to null.
		assertEquals("", db.getElement("1").get(XMLDB.KEY_EFFECT_RAID));
		assertNull(db.getElement("9"));
		assertEquals(1, db.getItemDetailList().size());
		assertEquals("雷雨", db.getItemDetailList().get(0).get(XMLDB.KEY_TITLE));
		assertEquals(6, db.getItemList().get(0).size());
		HashMap<String, String> thunder = db.getItemList().get(0).get(4);
		assertEquals("4", thunder.get(XMLDB.KEY_EFFECT_ID));
		assertEquals("true", thunder.get(XMLDB.KEY_EFFECT_RAID_ACTIVE));
		assertEquals("5000", thunder.get(XMLDB.KEY_EFFECT_STARTDELAY));
		assertEquals("雷雨", db.getItemResourceListName(context, R.raw.elements));
		// Resource id 0 matches no session, so the name lookup yields null.
		assertNull(db.getItemResourceListName(context, 0));
		// Chains the lookups: the session's first entry gives an effect id, which resolves to the
		// effect named 小雨.
		assertEquals("小雨", db.getElement(db.getItemResourceList(context, R.raw.elements).get(0).get(XMLDB.KEY_EFFECT_ID)).get(XMLDB.KEY_EFFECT_NAME));
	}
}
