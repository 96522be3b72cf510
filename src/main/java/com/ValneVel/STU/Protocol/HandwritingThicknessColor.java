package com.ValneVel.STU.Protocol;

/**
 * The 16-bit pen colour and thickness, report 0x28.
 */
public class HandwritingThicknessColor {
	private final int penColor;
	private final int penThickness;

	public HandwritingThicknessColor(int penColor, int penThickness) {
		this.penColor = penColor;
		this.penThickness = penThickness;
	}

	/** Pen colour */
	public final int getPenColor() { return this.penColor; }
	/** Pen thickness */
	public final int getPenThickness() { return this.penThickness; }
}
