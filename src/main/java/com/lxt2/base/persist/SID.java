/*
 * Reads a 7-byte big-endian SID into a long through one shared seven-byte LongByteArray.
 */
package com.lxt2.base.persist;

import talsaria.lxt20.util.LongByteArray;

/**
 * A SID is 7 bytes, big-endian.
 */
public class SID {

	private static final LongByteArray SID7 = new LongByteArray((short) 7);

	public static long bytes(byte[] sid) {
		return SID7.bytes(sid);
	}
}
