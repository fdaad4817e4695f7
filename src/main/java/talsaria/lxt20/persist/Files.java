/*
 * Defines storage over a set of data files addressed by AddressInFiles: writes, reads, per-file
 * reference counts, the current write file and reporting.
 */
package talsaria.lxt20.persist;

import java.util.List;
import java.util.Map;

public interface Files {
	void patrolDataFiles();
	int writeData(AddressInFiles addr, byte[] data, int offset, int len);
	int	readData(AddressInFiles addr, byte[] data, int offset, int len);

	int getRC(AddressInFiles addr);
	int incrRC(AddressInFiles addr);
	int decrRC(AddressInFiles addr);
	int cfno();
	void cfno(int fno);

	int close();
	void statis(Map<Integer, Integer> res);
	void view(List<Map<String, String>> list);
}
