/*
 * Packs a record's location into 8 big-endian bytes viewed through BinaryObject: a 4-bit part in
 * the top nibble, a 16-bit file number, a 28-bit offset and a 16-bit size, 64 bits in all. Each
 * getter returns -1 when fewer than 8 bytes are available. Each setter first calls check, so an
 * Address built without an array allocates its own 8 zeroed bytes.
 */
package talsaria.lxt20.persist;

public class Address extends BinaryObject implements AddressInFiles {

	/**
	 * Each MAX is one past the largest value its field holds: 2^4 parts, 2^16 file numbers, 2^28
	 * offsets and 2^16 sizes.
	 */
	public static final int MAX_PART = 0x10;
	public static final int MAX_FNO = 0x10000;
	public static final int MAX_FSIZE = 0x10000000;
	public static final int MAX_RSIZE = 0x10000;
	public static final int MASK_PART = 0xf;
	public static final int LEN = 8;

	public Address() {

	}

	public Address(long val) {
		value(val);
	}

	public Address(byte[] arr, int offset) {
		wrap(arr, offset);
	}

	public int length() {
		return LEN;
	}

	/**
	 * Example: bytes ab cd ef 01 23 45 67 89 give 0xabcdef0123456789; with no array or too few
	 * bytes the result is 0.
	 */
	public long value() {
		long val = 0;
		if (arr_ != null && arr_.length >= offset_ + LEN) {
			val = (arr_[offset_ + 0] & 0xFF);
			val = val << 8;
			val |= (arr_[offset_ + 1] & 0xFF);
			val = val << 8;
			val |= (arr_[offset_ + 2] & 0xFF);
			val = val << 8;
			val |= (arr_[offset_ + 3] & 0xFF);
			val = val << 8;
			val |= (arr_[offset_ + 4] & 0xFF);
			val = val << 8;
			val |= (arr_[offset_ + 5] & 0xFF);
			val = val << 8;
			val |= (arr_[offset_ + 6] & 0xFF);
			val = val << 8;
			val |= (arr_[offset_ + 7] & 0xFF);
			return val;
		}
		return 0;
	}

	public long value(long val) {
		check();
		if (arr_ != null && arr_.length - offset_ >= LEN) {
			arr_[offset_ + 0] = (byte) ((val & 0xFF00000000000000L) >> 56);
			arr_[offset_ + 1] = (byte) ((val & 0x00FF000000000000L) >> 48);
			arr_[offset_ + 2] = (byte) ((val & 0x0000FF0000000000L) >> 40);
			arr_[offset_ + 3] = (byte) ((val & 0x000000FF00000000L) >> 32);
			arr_[offset_ + 4] = (byte) ((val & 0x00000000FF000000L) >> 24);
			arr_[offset_ + 5] = (byte) ((val & 0x0000000000FF0000L) >> 16);
			arr_[offset_ + 6] = (byte) ((val & 0x000000000000FF00L) >> 8);
			arr_[offset_ + 7] = (byte) (val & 0x00000000000000FFL);
			return val;
		}
		return 0;
	}

	public int part() {
		int pt = -1;
		if (arr_ != null && arr_.length - offset_ >= LEN) {
			// The mask is needed because the byte is sign-extended: 0xab reads as -85, shifts to
			// -6, and masking leaves 0xa.
			pt = (arr_[offset_ + 0] >> 4) & 0xf;
		}
		return pt;
	}

	/**
	 * Keeps the low nibble of byte 0, which belongs to fno. Like the other setters, it stores only
	 * the field's bits but returns the argument as passed, so part(0x123) stores 3 and returns
	 * 0x123.
	 */
	public int part(int p) {
		check();
		if (arr_ != null && arr_.length - offset_ >= LEN) {
			arr_[offset_ + 0] &= 0xf;
			arr_[offset_ + 0] |= ((p & 0xf) << 4);
			return p;
		}
		return -1;
	}

	/**
	 * Joins the low nibble of byte 0, byte 1 and the high nibble of byte 2; for 0xabcdef0123456789
	 * that is b, cd, e, giving 0xbcde.
	 */
	public int fno() {
		int fn = -1;
		if (arr_ != null && arr_.length - offset_ >= LEN) {
			fn = arr_[offset_ + 0] & 0xf;
			fn = fn << 8;
			fn |= arr_[offset_ + 1] & 0xff;
			fn = fn << 4;
			fn |= (arr_[offset_ + 2] & 0xf0) >> 4;
		}
		return fn;
	}

	public int fno(int fn) {
		check();
		if (arr_ != null && arr_.length - offset_ >= LEN) {
			// 前四位(高位)不变，后四位(低位)置零
			arr_[offset_ + 0] &= 0xf0;
			// fno中只取fn 的最高四位
			arr_[offset_ + 0] |= ((fn & 0xf000) >> 12);
			// fno中只取fn 的中间八位
			arr_[offset_ + 1] = (byte) ((fn & 0x0ff0) >> 4);
			// 前四位(高位)置零，后四位(低位)不变
			arr_[offset_ + 2] &= 0x0f;
			// 取fn 的最低四位
			arr_[offset_ + 2] |= (fn & 0x000f) << 4;
			return fn;
		}
		return -1;
	}

	/**
	 * Joins the low nibble of byte 2 with bytes 3 to 5; for 0xabcdef0123456789 that is f, 01, 23,
	 * 45, giving 0xf012345.
	 */
	public int offset() {
		int off = -1;
		if (arr_ != null && arr_.length - offset_ >= LEN) {
			off = arr_[offset_ + 2] & 0x0f;
			off = off << 8;
			off |= arr_[offset_ + 3] & 0xff;
			off = off << 8;
			off |= arr_[offset_ + 4] & 0xff;
			off = off << 8;
			off |= arr_[offset_ + 5] & 0xff;
		}
		return off;
	}

	/**
	 * Bits above the 28-bit field are dropped, so offset(0x98765432) stores 0x8765432.
	 */
	public int offset(int off) {
		check();
		if (arr_ != null && arr_.length - offset_ >= LEN) {
			// 前四位(高位)不变，后四位(低位)置零
			arr_[offset_ + 2] &= 0xf0;
			// off中只取off的最高四位置于第二排列的后四位
			arr_[offset_ + 2] |= (off & 0x0f000000) >> 24;
			// off中只取off中间八位置于第三排列的八位
			arr_[offset_ + 3] = (byte) ((off & 0x00ff0000) >> 16);
			// off中只取off中间八位置于第四排列的八位
			arr_[offset_ + 4] = (byte) ((off & 0x0000ff00) >> 8);
			// off中只取off最低八位置于末尾的八位
			arr_[offset_ + 5] = (byte) (off & 0x000000ff);
			return off;
		}
		return -1;
	}

	public int size() {
		int sz = -1;
		if (arr_ != null && arr_.length - offset_ >= LEN) {
			sz = arr_[offset_ + 6] & 0xff;
			sz = sz << 8;
			sz |= arr_[offset_ + 7] & 0xff;
		}
		return sz;
	}

	public int size(int sz) {
		check();
		if (arr_ != null && arr_.length - offset_ >= LEN) {
			// 取sz的中间八位置于头
			arr_[offset_ + 6] = (byte) ((sz & 0xff00) >> 8);
			// 取sz的最低八位置于第二字节
			arr_[offset_ + 7] = (byte) (sz & 0x00ff);
			return sz;
		}
		return -1;
	}

	/**
	 * Prints the field limits and splits a sample value into its fields. It then copies the value
	 * into a second array with copyFrom and shows out-of-range setters cut to their field widths,
	 * e.g. fno(0x12345) reads back as 0x2345.
	 */
	public static void main(String[] args) {
		System.out.printf("fno: %x, moff: %x ,msize: %x\n", MAX_FNO, MAX_FSIZE,
				MAX_RSIZE);
		Address addr = new Address(0xabcdef0123456789L);
		System.out.printf("fno: %x, off: %x ,size: %x\n", addr.fno(),
				addr.offset(), addr.size());

		byte[] arr = new byte[8];
		Address addr1 = new Address(arr, arr.length - LEN);
		addr1.copyFrom(addr.array(), addr.begin(), LEN);
		System.out.printf("part: %x, fno: %x, off: %x ,size: %x\n",
				addr1.part(), addr1.fno(), addr1.offset(), addr1.size());

		addr1.part(0x123);
		addr1.fno(0x12345);
		addr1.offset(0x98765432);
		addr1.size(0x12345678);
		System.out.printf("part: %x, fno: %x, off: %x ,size: %x\n",
				addr1.part(), addr1.fno(), addr1.offset(), addr1.size());

		Address addr2 = new Address(0);
		addr2.part(2);
		addr2.fno(0xff001);
		addr2.offset(0x0f123456);
		addr2.size(0x0000f123);
		System.out.printf("fno: %x, off: %x ,size: %x\n", addr2.fno(),
				addr2.offset(), addr2.size());

		addr2.fno(0x123);
		addr2.offset(0x00004567);
		addr2.size(0x00000789);
		System.out.printf("fno: %x, off: %x ,size: %x\n", addr2.fno(),
				addr2.offset(), addr2.size());

	}
}
