package com.fenlavan.tininet.ppp;

import java.util.TooManyListenersException;
import java.util.Vector;

public class Queue extends Thread {

	private static final int Q_INITIAL_SIZE = 8;
	private Vector qData;
	private QueueEventListener qel = null;

	public Queue() {
		qData = new Vector(Q_INITIAL_SIZE);

		setDaemon(true);
		start();
	}

	public void add(Object data) {
		synchronized (qData) {
			qData.addElement(data);
			// Wakes the run thread waiting in get.
			qData.notify();
		}
	}

	public void addEventListener(QueueEventListener qel)
			throws TooManyListenersException {
		if (this.qel == null) {
			this.qel = qel;
		} else {
			throw new TooManyListenersException();
		}
	}

	public int count() {
		return qData.size();
	}

	public Object get() {
		Object oData;

		synchronized (qData) {
			if (qData.isEmpty()) {
				try {
					qData.wait();
				} catch (InterruptedException ie) {
					System.out.println("Exception in Queue.get() " + ie);

					return null;
				}
			}

			// Takes the oldest element, so events are handled in the order they were queued.
			oData = qData.firstElement();
			qData.removeElementAt(0);
		}

		return oData;
	}

	public void removeEventListener(QueueEventListener qel) {
		this.qel = null;
	}

	/**
	 * The listener is called on this thread, one event at a time.
	 */
	public void run() {
		ProtocolEvent pe = null;

		// get answers null once the queue is interrupted, which ends this thread.
		while ((pe = (ProtocolEvent) get()) != null) {
			if (qel != null) {
				qel.QueueEvent(pe);
			}
		}
	}
}
