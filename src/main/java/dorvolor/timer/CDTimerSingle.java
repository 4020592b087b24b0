/*
 * Concrete timer that hands each tick, finish, start and stop to a CountDownTimerCallback. A
 * shared instance is created on first request.
 */
package dorvolor.timer;

public class CDTimerSingle extends CDTimer {

	private static CDTimerSingle _instance = null;
	CountDownTimerCallback callback;
	public boolean stopApp;
	
	public CDTimerSingle(CountDownTimerCallback cb, long deadline,
			long interval) {
		super(deadline, interval);
		callback = cb;
	}

	/**
	 * The arguments only count on the first call. Later calls return the existing timer with its
	 * original callback and times.
	 */
	public static CDTimerSingle getInstance(CountDownTimerCallback cb, long deadline,
			long interval) 
	{
		if ( _instance == null) {
			_instance = new CDTimerSingle(cb, deadline, interval);
		}
		return _instance; 
	}
	
	@Override
	public void onTick(final long time) {
		callback.doOnTick(time);
	}
	@Override
	public void onFinish() {
		// Calling super first clears isRunning, so the callback already sees the timer as stopped.
		super.onFinish();
		callback.doOnFinish();
	}

	@Override
	public void onStart() {
		callback.doOnStart();
	}

	@Override
	public void onStop() {
		callback.doOnStop();
	}


}
