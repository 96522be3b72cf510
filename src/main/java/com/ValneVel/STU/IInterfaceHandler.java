package com.ValneVel.STU;

/**
 * Receives the items that an InterfaceHandler takes from its queue.
 */
public interface IInterfaceHandler {
	void onReport(Report report);
}
