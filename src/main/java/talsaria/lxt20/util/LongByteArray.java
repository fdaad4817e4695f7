/*
 * Converts between a long and its lowest LEN bytes in big-endian order, with LEN fixed per
 * instance between one and eight.
 */
package talsaria.lxt20.util;

public class LongByteArray {

    private short LEN = 8;

    public LongByteArray(short length) {
        // Out-of-range lengths are clamped, so 0 becomes 1 and 12 becomes 8.
        if(length > 8) LEN = 8;
        else if(length < 1) LEN = 1;
        else LEN = length;
    }

    public byte[] bytes (long val, byte[] dest, int offset) {
        // If there is too little room after offset, the method returns null and writes nothing
        // into dest.
        if(dest.length - offset < LEN) return null;
        for (int i = 0; i < LEN; i++)
            dest[offset + i] = (byte)(val >> ((LEN - i -1) << 3));
        return dest;
    }

    public byte[] bytes (long val) {
        byte[] dest = new byte[LEN];
        for (int i = 0; i < LEN; i++)
            dest[i] = (byte)(val >> ((LEN - i -1) << 3));
        return dest;
    }

    public long bytes (byte[] src) {
        // Input that is too short returns 0, the same result as an encoded zero.
        if(src.length < LEN) return 0;
        // Masking with 0xff keeps each byte unsigned, so when LEN is below 8 the result is never
        // negative; with LEN 2, FF FF gives 65535.
        long val = src[0] & 0xff;
        for (int i = 1; i < LEN; i++) {
            val <<= 8;
            val |= src[i]&0xff;
        }
        return val;
    }

    public long bytes (byte[] src, int offset) {
        // A negative offset also returns 0.
        if(offset < 0 || src.length - offset < LEN) return 0;
        long val = src[offset] & 0xff;
        for (int i = 1; i < LEN; i++) {
            val <<= 8;
            val |= src[offset + i]&0xff;
        }
        return val;
    }

    public static void main (String[] args) {
        LongByteArray convert = new LongByteArray((short)8);
        // Encodes a value into eight bytes and decodes it back, then prints it in hex.
        byte[] ba = convert.bytes(1311768467294899695L);
        long val = convert.bytes(ba);
        System.out.printf("%x\n", val);
    }
}
