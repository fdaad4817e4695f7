package com.lxt2.base;

/**
 * The core of a record, the index value that ends in the 8-byte address of its data.
 */
public interface ICore {
	/**
	 * In CoreImpl this is the big-endian word in the core's first four bytes.
	 */
	int flag();
}
