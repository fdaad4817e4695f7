package com.lxt2.base;

/**
 * A message bus over an indexed store; a visitor answers {core, data} for a record, where
 * kyotocabinet.Visitor's NOP leaves a part as it is and REMOVE drops it.
 */
public interface IBus {

	/**
	 * full gets the parts of a present record. empty is called when the key has no record.
	 */
	public interface BusVisitor {
		byte[][] full(byte[] key, byte[] core, byte[] data);

		byte[][] empty(byte[] key);
	}

	/**
	 * Drops the data of the record under sid and keeps the record itself.
	 */
	int removeData(byte[] sid);
}
