/*
 * Holds the four pixel edges of a screen area, set once in the constructor and read back through
 * getters; nothing here checks that the upper-left corner lies above and to the left of the
 * lower-right one.
 */
package com.ValneVel.STU.Protocol;

/**
 * A pixel rectangle.
 */
public class Rectangle {
	private final int upperLeftXpixel;
	private final int upperLeftYpixel;
	private final int lowerRightXpixel;
	private final int lowerRightYpixel;

	/**
	 * Arguments are stored as given, in left, top, right, bottom order.
	 */
	public Rectangle(int upperLeftXpixel, int upperLeftYpixel, int lowerRightXpixel, int lowerRightYpixel) {
		this.upperLeftXpixel = upperLeftXpixel;
		this.upperLeftYpixel = upperLeftYpixel;
		this.lowerRightXpixel = lowerRightXpixel;
		this.lowerRightYpixel = lowerRightYpixel;
	}

	/** Left edge */
	public final int getUpperLeftXpixel() { return this.upperLeftXpixel; }
	/** Top edge */
	public final int getUpperLeftYpixel() { return this.upperLeftYpixel; }
	/** Right edge */
	public final int getLowerRightXpixel() { return this.lowerRightXpixel; }
	/** Bottom edge */
	public final int getLowerRightYpixel() { return this.lowerRightYpixel; }
}
