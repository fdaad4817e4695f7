package com.lxt2.base.persist;

import com.lxt2.base.ICore;

import talsaria.lxt20.persist.BinaryObject;
import talsaria.lxt20.util.LongByteArray;

/**
 * Big-endian view of a core: a 4-byte flag word at 0 and a 4-byte time stamp at 4; the core's
 * last 8 bytes are its Address.
 */
public class CoreImpl extends BinaryObject implements ICore {

	private static final LongByteArray INT = new LongByteArray((short) 4);

	public static CoreImpl wrap(byte[] core) {
		CoreImpl c = new CoreImpl();
		c.wrap(core, 0);
		return c;
	}

	public int flag() {
		// The four bytes are read as a long and cast, so a set top bit gives a negative flag.
		return (int) INT.bytes(arr_, offset_);
	}

	public int flag(int flg) {
		INT.bytes(flg, arr_, offset_);
		return flg;
	}

	/**
	 * Bytes 4 to 7 are the time stamp that the flags test reads back.
	 */
	public int times(int ts) {
		INT.bytes(ts, arr_, offset_ + 4);
		return ts;
	}
}
