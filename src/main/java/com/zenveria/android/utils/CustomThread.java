package com.zenveria.android.utils;

/**
 * A thread whose body is perform(). Its waits (waitFor) end early when the thread is woken up,
 * stopped or interrupted, and an InterruptedException thrown out of perform() is a normal stop.
 */
public abstract class CustomThread extends Thread {

	/**
	 * Loop flag of the subclasses: they set it when they start looping, stopThread() clears it.
	 */
	protected volatile boolean isRun;

	/**
	 * Set by interrupt(), and stays set, so checkInterrupted() keeps throwing even after a wait has
	 * consumed the thread's own interrupt status.
	 */
	protected volatile boolean interrupted;

	private final Object waitLock = new Object();

	/**
	 * A wakeUp() or stopThread() that arrives while the thread is not waiting ends its next wait at
	 * once, so the request is not lost.
	 */
	private boolean wakeUpPending = false;

	public CustomThread(String name) {
		super(name);
	}

	protected abstract void perform() throws InterruptedException;

	@Override
	public void run() {
		try {
			perform();
		} catch (InterruptedException e) {
			// normal stop
		}
	}

	/**
	 * Waits up to ms milliseconds. Returns early on wakeUp() or stopThread(); throws when the
	 * thread is interrupted before or during the wait.
	 */
	protected void waitFor(long ms) throws InterruptedException {
		checkInterrupted();
		synchronized (waitLock) {
			long end = System.currentTimeMillis() + ms;
			long left = ms;
			while (!wakeUpPending && (left > 0)) {
				waitLock.wait(left);
				left = end - System.currentTimeMillis();
			}
			wakeUpPending = false;
		}
		checkInterrupted();
	}

	protected void checkInterrupted() throws InterruptedException {
		if (interrupted || isInterrupted()) {
			interrupted = true;
			throw new InterruptedException(getName());
		}
	}

	public void stopThread() {
		isRun = false;
		wakeUp();
	}

	public void wakeUp() {
		synchronized (waitLock) {
			wakeUpPending = true;
			waitLock.notifyAll();
		}
	}

	@Override
	public void interrupt() {
		interrupted = true;
		wakeUp();
		super.interrupt();
	}
}
