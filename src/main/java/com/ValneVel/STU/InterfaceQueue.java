package com.ValneVel.STU;

import java.util.ArrayDeque;
import java.util.Date;

/**
 * A blocking FIFO of the raw input reports of a link.
 */
public class InterfaceQueue {
	private final ArrayDeque<Report> reports = new ArrayDeque<>();
	private int wakeups = 0;

	synchronized void add(Report report) {
		this.reports.add(report);
		notifyAll();
	}

	/** Makes every thread waiting now return null. */
	synchronized void wakeAll() {
		++this.wakeups;
		notifyAll();
	}

	/** Next item; null once until has passed (never, for null) or when woken by wakeAll. */
	synchronized Report next(Date until) {
		final int wakeups = this.wakeups;
		while (this.reports.isEmpty()) {
			if (wakeups != this.wakeups) return null;
			long left = 0; // wait(0) waits until notified
			if (until != null) {
				left = until.getTime() - System.currentTimeMillis();
				if (left <= 0) return null;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return this.reports.remove();
	}

	/** Returns the next report, or null once the deadline has passed. Read errors are left to the InterfaceHandler. */
	public byte[] wait_until_getReport(Date until) {
		for (;;) {
			Report report = next(until);
			if (report == null) return null;
			try {
				return report.getReport();
			} catch (STUException skipped) {
			}
		}
	}
}
