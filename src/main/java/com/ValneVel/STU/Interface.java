package com.ValneVel.STU;

import com.ValneVel.STU.Protocol.SendException;

/**
 * A link to a tablet: feature reports in and out, bulk writes, and the queues of input reports.
 */
public interface Interface {
	boolean isConnected();

	void disconnect();

	/** Requests report report[0], fills the passed array in place and returns it. */
	byte[] get(byte[] report) throws STUException;

	/** Sends the whole array as a report. */
	void set(byte[] report) throws NotConnectedException, SendException, TimeoutException;

	boolean supportsWrite();

	/** Bulk transfer of raw image bytes. */
	void write(byte[] data) throws NotConnectedException, SendException, TimeoutException;

	/** A new queue that receives every input report arriving after this call. */
	InterfaceQueue interfaceQueue();

	/** Wakes every thread waiting on this link's queues. */
	void queueNotifyAll();

	/** Report lengths indexed by unsigned report id, 0 for an unsupported report. */
	int[] getReportCountLengths() throws STUException;

	short getProductId();
}
