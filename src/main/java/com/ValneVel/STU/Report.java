package com.ValneVel.STU;

/**
 * One item of an InterfaceQueue: the bytes of an input report, or the error that ended the link's reading.
 */
public class Report {
	private final byte[] report;
	private final STUException exception;

	Report(byte[] report, STUException exception) {
		this.report = report;
		this.exception = exception;
	}

	/** The raw report bytes; throws the read error this item carries. */
	public final byte[] getReport() throws STUException {
		if (this.exception != null) throw this.exception;
		return this.report;
	}
}
