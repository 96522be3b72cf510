package com.ValneVel.STU.Protocol;

/**
 * Pen pressure hysteresis: ink goes on at the on mark and off below the off mark.
 */
public class InkThreshold {
	private final int onPressureMark;
	private final int offPressureMark;

	public InkThreshold(int onPressureMark, int offPressureMark) {
		this.onPressureMark = onPressureMark;
		this.offPressureMark = offPressureMark;
	}

	/** Pressure at which ink starts */
	public final int getOnPressureMark() { return this.onPressureMark; }
	/** Pressure below which ink stops */
	public final int getOffPressureMark() { return this.offPressureMark; }
}
