/*
 * Mutable pair of a byte array and a separate length count; nothing checks that they agree.
 */
package com.telrilia.camera.bean;

public class DataPaket {

	public byte[] data;
	public int length;
}
