package com.ValneVel.STU;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The queues of a link: each interfaceQueue() call registers a new one, held until its user drops it.
 */
public abstract class LinkInterface implements Interface {
	private final List<WeakReference<InterfaceQueue>> queues = new ArrayList<>();

	@Override
	public InterfaceQueue interfaceQueue() {
		InterfaceQueue queue = new InterfaceQueue();
		synchronized (this.queues) {
			this.queues.add(new WeakReference<>(queue));
		}
		return queue;
	}

	@Override
	public void queueNotifyAll() {
		synchronized (this.queues) {
			for (WeakReference<InterfaceQueue> ref : this.queues) {
				InterfaceQueue queue = ref.get();
				if (queue != null) queue.wakeAll();
			}
		}
	}

	/** Hands an input report, or the error that ended reading, to every queue. */
	protected final void deliver(byte[] report, STUException exception) {
		Report item = new Report(report, exception);
		synchronized (this.queues) {
			for (Iterator<WeakReference<InterfaceQueue>> it = this.queues.iterator(); it.hasNext(); ) {
				InterfaceQueue queue = it.next().get();
				if (queue == null) it.remove();
				else queue.add(item);
			}
		}
	}
}
