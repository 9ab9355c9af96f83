/*
 * Runs a daemon thread that counts down up to five timeout slots in half-second ticks.
 * addEventListener arms the first free slot, removeEventListener clears every slot holding that
 * listener, and run calls timeout() once a slot's count reaches zero, then frees it. All slot
 * access is synchronized on the tc array.
 */
package com.fenlavan.tininet.ppp;

/**
 * Timer
 * 
 * <p>This class implements a timer used by other classes as a timeout
 * mechanism.
 *
 * @see com.fenlavan.tininet.ppp.PPP
 * @see com.fenlavan.tininet.ppp.TimerEventListener
 * 
 */
public class Timer extends Thread {

	private static final int MAX_CLIENTS = 5;

	private TimerClient[] tc = new TimerClient[MAX_CLIENTS];
	private boolean stopTimer = false;

	/**
	 * Timer constructor
	 */
	public Timer() {
		for (int i = 0; i < MAX_CLIENTS; i++) {
			tc[i] = new TimerClient();
		}

		setDaemon(true);
		start();
	}

	public boolean addEventListener(TimerEventListener tel, int sec) {

		try {
			for (int i = 0; i < MAX_CLIENTS; i++) {
				synchronized (tc) {
					if (tc[i].listener == null) {
						// For example, sec 3 gives 6 ticks, or about 3 seconds; sec 0 never fires
						// and holds the slot until it is removed.
						tc[i].seconds = sec * 2; // makes it half second a tick.
						tc[i].listener = tel;

						return true;
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Exception in Timer.addEventListener() " + e);
		}

		// False means all five slots were taken.
		return false;

	}

	public void removeEventListener(TimerEventListener tel) {

		try {
			for (int i = 0; i < MAX_CLIENTS; i++) {
				synchronized (tc) {
					if (tc[i].listener != null) {
						if (tc[i].listener.equals(tel)) {
							tc[i].listener = null;
							tc[i].seconds = 0;
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Exception in Timer.removeEventListner() " + e);
		}
	}

	public void run() {

		while (!stopTimer) {
			try {
				sleep(500);
			} catch (Exception e) {
			}

			if (stopTimer) {
				break;
			}

			for (int i = 0; i < MAX_CLIENTS; i++) {
				synchronized (tc) {
					if (tc[i].seconds > 0) {
						if (--tc[i].seconds == 0) {
							tc[i].listener.timeout();

							// Freed only after the callback, which runs while the tc lock is held.
							tc[i].listener = null;
						}
					}
				}
			}
		}
	}

	public void stopTimer() {

		// run checks this only after its current sleep, so the thread ends within about half a
		// second.
		this.stopTimer = true;

	}

	private class TimerClient {
		public TimerEventListener listener;
		public int seconds;

		TimerClient() {
		}

		public void TimerClient() {
			listener = null;
			seconds = 0;
		}
	}

}
