/*
 * Base for fixed-length views over a byte array starting at an offset. Subclasses supply length,
 * and check allocates that many bytes at offset 0 when nothing is wrapped yet. wrap keeps the
 * caller's array itself, so writes through the view change that array.
 */
package talsaria.lxt20.persist;

public abstract class BinaryObject {

	protected byte[] arr_ = null;
	protected int offset_ = 0;

	public BinaryObject() {
		super();
	}

	public int length() {
		return 0;
	}

	public byte[] array() {
		return arr_;
	}

	public void wrap(byte[] arr, int offset) {
		arr_ = arr;
		offset_ = offset;
	}

	protected void check() {
		if (arr_ == null) {
			arr_ = new byte[length()];
			offset_ = 0;
		}
	}

	public int begin() {
		return offset_;
	}

	/**
	 * Returns 0 after copying, or -1 when either array lacks length bytes past its offset.
	 */
	public int copyFrom(byte[] arr, int offset, int length) {
		check();
		if ((arr_ != null && arr_.length >= offset_ + length)
				&& (arr.length - offset >= length)) {
			System.arraycopy(arr, offset, arr_, offset_, length);
			return 0;
		}
		return -1;
	}

	public int copyTo(byte[] arr, int offset, int length) {
		if ((arr_ != null && arr_.length >= offset_ + length)
				&& (arr.length - offset >= length)) {
			System.arraycopy(arr_, offset_, arr, offset, length);
			return 0;
		}
		return -1;
	}

	public long value() {
		return 0;
	}

	public long value(long val) {
		return 0;
	}

}
