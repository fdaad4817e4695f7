package com.lxt2.base;

/**
 * An entity handed in by the library's caller: its time stamp and its SID bytes.
 */
public interface IEntity {
	/**
	 * In seconds, on the same scale as Timestamp.nowLxt.
	 */
	int timing();

	/**
	 * Seven bytes, which SID.bytes reads as a big-endian number.
	 */
	byte[] sidArray();
}
