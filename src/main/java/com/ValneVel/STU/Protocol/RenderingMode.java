/*
 * Maps each rendering mode to the byte that report 0x0E carries for it.
 */
package com.ValneVel.STU.Protocol;

/**
 * Byte of report 0x0E.
 */
public enum RenderingMode {
	Normal((byte)0x00),
	Fast((byte)0x01);

	private final byte value;
	private RenderingMode(byte value) { this.value = value; }
	public final byte getValue() { return value; }
}
