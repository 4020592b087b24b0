/*
 * Callback that receives a pressed menu item's name as a string.
 */
package dorvolor.pack;

public interface IMenuListener {
	public void doOnMenuPressed(String mi);
}
