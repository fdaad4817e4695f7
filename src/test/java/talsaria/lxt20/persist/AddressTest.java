/*
 * Checks the bit layout of an Address packed into one long, and LongByteArray's round trip.
 */
package talsaria.lxt20.persist;

import static org.junit.Assert.*;

import talsaria.lxt20.util.LongByteArray;

import org.junit.Test;

public class AddressTest {
    @Test
    public void packsPartFnoOffsetAndSizeIntoEightBytes() {
        Address a = new Address(0L);
        a.part(2);
        a.fno(0x1234);
        a.offset(0x0abcdef);
        a.size(0x4321);
        // The expected value 2|1234|0abcdef|4321 shows the layout: part in 4 bits, fno in 16,
        // offset in 28 and size in 16.
        assertEquals(0x212340abcdef4321L, a.value());
        assertEquals(8, a.array().length);

        byte[] core = new byte[12];
        Address b = new Address(core, 4);
        b.value(a.value());
        // Values wider than their field keep only their low bits, so 0x12345 becomes 0x2345 and
        // 0x98765432 becomes 0x8765432, and the other fields stay as they were.
        b.fno(0x12345);
        b.offset(0x98765432);
        assertEquals(2, b.part());
        assertEquals(0x2345, b.fno());
        assertEquals(0x8765432, b.offset());
        assertEquals(0x4321, b.size());
        // An Address at offset 4 leaves the bytes before it untouched.
        assertEquals(0, core[0]);
    }

    @Test
    public void longByteArrayRoundTrips() {
        LongByteArray seven = new LongByteArray((short) 7);
        byte[] b = seven.bytes(0x01020304050607L);
        assertEquals(7, b.length);
        assertEquals(0x01020304050607L, seven.bytes(b));
        assertEquals(0, seven.bytes(new byte[6]));
    }
}
