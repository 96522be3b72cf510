package com.ValneVel.STU;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes reports from a queue on its own thread and hands each to the registered handlers until stopped.
 */
public class InterfaceHandler {
	private final InterfaceQueue queue;
	private final List<IInterfaceHandler> handlers = new CopyOnWriteArrayList<>();
	private final Thread thread;
	private volatile boolean running = true;

	public InterfaceHandler(InterfaceQueue queue) {
		this.queue = queue;
		this.thread = new Thread(this::run, "InterfaceHandler");
		this.thread.setDaemon(true);
		this.thread.start();
	}

	private void run() {
		while (this.running) {
			Report report = this.queue.next(null);
			if (report == null || !this.running) continue;
			for (IInterfaceHandler handler : this.handlers) {
				try {
					handler.onReport(report);
				} catch (Throwable swallowed) {
				}
			}
		}
	}

	public void addInterfaceHandler(IInterfaceHandler handler) {
		this.handlers.add(handler);
	}

	public void removeInterfaceHandler(IInterfaceHandler handler) {
		this.handlers.remove(handler);
	}

	/** Ends the thread; waits for it unless called from it. */
	public void stop() throws InterruptedException {
		this.running = false;
		this.queue.wakeAll();
		if (Thread.currentThread() != this.thread) this.thread.join();
	}
}
