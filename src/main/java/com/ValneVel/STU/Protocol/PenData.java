package com.ValneVel.STU.Protocol;

/**
 * One 6-byte pen sample.
 */
public class PenData {
	private final int inRange;
	private final int pressure;
	private final int x;
	private final int y;

	public PenData(int inRange, int switches, int pressure, int x, int y) {
		this.inRange = inRange;
		this.pressure = pressure;
		this.x = x;
		this.y = y;
	}

	/** 1 while the pen is in range */
	public final int getInRange() { return this.inRange; }
	/** Tip pressure */
	public final int getPressure() { return this.pressure; }
	/** X in tablet units */
	public final int getX() { return this.x; }
	/** Y in tablet units */
	public final int getY() { return this.y; }
}
