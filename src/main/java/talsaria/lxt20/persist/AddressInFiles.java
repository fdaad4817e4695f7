/*
 * Access to a packed file location: a getter and setter for part, file number, offset and size,
 * plus the whole 64-bit value and the backing array.
 */
package talsaria.lxt20.persist;

public interface AddressInFiles {
	public int part();

	public int part(int p);

	public int fno();

	public int fno(int fn);

	public int offset();

	public int offset(int off);

	public int size();

	public int size(int sz);

	public int length();

	public long value();

	public long value(long val);

	public byte[] array();

	public void wrap(byte[] arr, int offset);
}
