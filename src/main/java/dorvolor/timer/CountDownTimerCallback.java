/*
 * Listener for the four events a CDTimerSingle forwards.
 */
package dorvolor.timer;

interface CountDownTimerCallback {
	public void doOnTick(final long time);
	public void doOnFinish();
	public void doOnStart();
	public void doOnStop();
}
