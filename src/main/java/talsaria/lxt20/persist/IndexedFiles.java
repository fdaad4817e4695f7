/*
 * Supplies the limits, base path, mmap flag and file set that the data-file classes read from
 * their owner.
 */
package talsaria.lxt20.persist;

import java.util.Map;

import kyotocabinet.Cursor;

public interface IndexedFiles {
	int maxPart();
	int maxFno();
	int maxFileSize();
	int maxRecSize();
	boolean mmap();
	String path();
	boolean part();
	Files files();
	void statis(Map<Integer, Integer> res);
	Cursor cursor();	
	byte[] moveData(byte[] src, byte[] dst);
}
