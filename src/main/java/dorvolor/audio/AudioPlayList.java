package dorvolor.audio;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds play items in insertion order so that index lookups match the order they were added.
 */
@SuppressLint("UseSparseArrays")
public class AudioPlayList implements Serializable {
	private static final long serialVersionUID = -8165477928027840945L;
	private LinkedHashMap<Integer, AudioPlayList.PlayItem> items = new LinkedHashMap<Integer, AudioPlayList.PlayItem>();
	private int selectedId = -1;
    
    /**
     * Release list
     */
    public void release() {
    	items.clear();
    }
    
    /**
     * Select channel by Key Id
     * @param keyId Unique Item Key Id
     * @return true - selected item founded, later false
     */
    public boolean selectItem(int keyId) {
    	boolean result = false;
    	if (items.containsKey(keyId)) {
    		selectedId = keyId;
    		result = true;
    	}
    	return result;
    }
    
    /**
     * Remove current selected item
     */
    public void removeSelectedion() {
    	selectedId = -1;
    }
    
    /**
     * Has selected item?
     * @return true - item is selected
     */
    public boolean hasSelection() {
    	return (selectedId != -1);
    }
    
	/**
	 * Add Item to List
	 * @param keyId	List key id
	 * @param rID Resource ID of the item
	 * @param enabled Item is enabled to background play
	 * @return the Play Item added to list
	 */
	public AudioPlayList.PlayItem addItem(int keyId, int rID, boolean enabled) {
		AudioPlayList.PlayItem ti = null;
		// Returns null when keyId already exists, and the existing item is left unchanged.
		if (!items.containsKey(keyId)) {
			ti = new AudioPlayList.PlayItem();
			ti.rId = rID;
			ti.keyId = keyId;
			ti.enabled = enabled;
			items.put(keyId, ti);
		}
		return ti;
	}    
	
	/**
	 * Remove item from list by key id
	 * @param keyId	List key id
	 */
	public void removeItem(int keyId) {
		if (items.containsKey(keyId)) {
			// Clear selection if selected item deleted
			if (selectedId == keyId) {
				selectedId = -1;
			}
			// Remove item
			items.remove(keyId);
		}
	}
	
	/**
	 * Get selected item in list
	 * @return Selected item
	 */
	public AudioPlayList.PlayItem getSelectedItem() {
		AudioPlayList.PlayItem pl = null;
		if (hasSelection()) {
			pl = items.get(selectedId);
		}
		return pl;
	}

	/**
	 * Get item by key id from list 
	 * @param keyId	List key id
	 * @return Item from list
	 */
	public AudioPlayList.PlayItem getItemByKey(int keyId) {
		return items.get(keyId);
	}
	
	/**
	 * Get item by position in list
	 * @param index Position in list
	 * @return Item from list
	 */
	public AudioPlayList.PlayItem getItemByIndex(int index) {
		// Walks the entries in insertion order; an index that is negative or too large returns
		// null.
		for (Map.Entry<Integer, PlayItem> entry : items.entrySet()) {
			if (index-- == 0) {
				return entry.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Get item count in list
	 * @return Item count
	 */
	public int getCount() {
		return items.size();
	}
	
	/**
	 * PlayItem Class for play list
	 *
	 */
	public class PlayItem implements Serializable {
		private static final long serialVersionUID = 9078071118587276933L;
		
		/**
		 * The fields are copied into AudioChannel by AudioMixer.addChannel; fq > 1 acts as a
		 * repeat delay in ms, and fq == 1 means looping.
		 */
		public int rId = -1;
		public int keyId = -1;
		public boolean enabled = false;
		public int rListId = -1;	// Parent resource ID
		public String rListName = ""; // Resource list name
		public String name = "";
		public float rate = 0.0f;
		public int[] raId = null;
		public boolean doRandomPlay = false;
		public int fq = 0;
		public boolean doRandomFq = false;
		public int doRandomFqBase = 0;
		public int startDelay = 0;
		public boolean dynamicVolumeRate = false;
		public Object tag = null;
		
		public PlayItem() {

		}
	}
}
