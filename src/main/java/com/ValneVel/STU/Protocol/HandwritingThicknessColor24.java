package com.ValneVel.STU.Protocol;

/**
 * The 24-bit pen colour and thickness, report 0x2D.
 */
public class HandwritingThicknessColor24 {
	private final int penColor;
	private final int penThickness;

	public HandwritingThicknessColor24(int penColor24, int penThickness) {
		this.penColor = penColor24;
		this.penThickness = penThickness;
	}

	/** Pen colour */
	public final int getPenColor() { return this.penColor; }
	/** Pen thickness */
	public final int getPenThickness() { return this.penThickness; }
}
