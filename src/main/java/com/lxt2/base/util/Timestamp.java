package com.lxt2.base.util;

public class Timestamp {

	/**
	 * Seconds since the epoch.
	 */
	public static int nowLxt() {
		// Integer division drops the milliseconds. The int cast overflows once the seconds pass
		// 2^31-1.
		return (int) (System.currentTimeMillis() / 1000);
	}
}
