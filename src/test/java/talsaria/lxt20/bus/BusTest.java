/*
 * Exercises both bus implementations on stores in a temporary folder: setting and clearing flags,
 * the time stamp written into the core, data removal, and defragmentation that starts only after a
 * quiet second. sid builds 7-byte SIDs whose sixth byte is the index. count reads per-file record
 * counts through statis, where key 0 holds the total and other keys are data file numbers.
 */
package talsaria.lxt20.bus;

import static org.junit.Assert.*;

import com.lxt2.base.IBus;
import com.lxt2.base.util.Timestamp;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import talsaria.lxt20.bus.policy.AbstractDefragmenterPolicy;
import talsaria.lxt20.bus.policy.DefragmenterPolicyImpl;
import talsaria.lxt20.persist.Address;
import talsaria.lxt20.persist.IndexedFilesImpl;
import talsaria.lxt20.util.LongByteArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BusTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static byte[] sid(int i) {
        return new byte[] { 0, 0, 0, 0, 0, (byte) i, 0 };
    }

    private static int count(IndexedFilesImpl bus, int fno) {
        Map<Integer, Integer> map = new HashMap<>();
        bus.statis(map);
        // An absent file number counts as 0, so a deleted or empty file reads the same as one with
        // no records.
        return map.containsKey(fno) ? map.get(fno) : 0;
    }

    /**
     * The record and its core stay; its data reference is dropped and its address cleared.
     */
    private static void checkRemoveData(IndexedFilesImpl bus) {
        assertEquals(0, ((IBus) bus).removeData(sid(1)));
        byte[][] r = bus.get(sid(1), false, false);
        // removeData is expected to zero the 8-byte address at the end of the core, while byte 3,
        // the low byte of the big-endian flag word, still holds the flag 1 that both callers set.
        assertEquals(0, new Address(r[1], r[1].length - 8).value());
        assertEquals(1, r[1][3]);
        // Both records remain in the index, and file 1 keeps one reference, which is the data of
        // sid 2.
        assertEquals(2, count(bus, 0));
        assertEquals(1, count(bus, 1));
    }

    @Test
    public void flagsAndRemoveData() {
        BusImpl bus = new BusImpl();
        bus.setBusPath(path("b1"));
        bus.open();
        bus.add(sid(1), new byte[16], "one".getBytes());
        bus.add(sid(2), new byte[16], "two".getBytes());
        assertEquals(0x5, bus.setFlag(sid(1), 0x5));
        // Clearing 0x4 from 0x5 leaves 0x1 (binary 101 with 100 removed gives 001).
        assertEquals(0x1, bus.clearFlag(sid(1), 0x4));
        assertEquals(0x1, bus.getFlag(sid(1)));
        // The time stamp is the 4-byte big-endian word at core offset 4, which add is expected to
        // fill with the current second.
        int ts = (int) new LongByteArray((short) 4).bytes(bus.get(sid(1), false, false)[1], 4);
        assertTrue(Math.abs(ts - Timestamp.nowLxt()) <= 1);
        // For an unknown SID, setFlag and clearFlag answer -1 while getFlag answers -107, the
        // NOREC code.
        assertEquals(-1, bus.setFlag(sid(9), 0x1));
        assertEquals(-1, bus.clearFlag(sid(9), 0x1));
        assertEquals(-107, bus.getFlag(sid(9)));
        checkRemoveData(bus);
        bus.close();

        BusImpl2 bus2 = new BusImpl2();
        bus2.setBusPath(path("b2"));
        bus2.open();
        bus2.add(sid(1), new byte[16], "one".getBytes());
        bus2.add(sid(2), new byte[16], "two".getBytes());
        assertEquals(0x1, bus2.setFlag(sid(1), 0x1));
        checkRemoveData(bus2);
        assertEquals(0x1, bus2.getFlag(sid(1)));
        bus2.close();
    }

    /**
     * Polls every 50 ms and fails with the given message if the condition is still false after 10
     * seconds.
     */
    private static void waitFor(String what, BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void quietTimeDefragmentation() throws Exception {
        BusImpl2 bus = new BusImpl2();
        bus.setBusPath(path("b"));
        // With a 40-byte limit, two 15-byte data fit in each file (30 bytes) and a third would
        // reach 45, so sids 1 and 2 go to file 1, 3 and 4 to file 2, and 5 and 6 to file 3.
        bus.setMaxFileSize(40);
        bus.open();
        for (int i = 1; i <= 6; i++) {
            assertEquals(0, bus.add(sid(i), new byte[16], new byte[15]));
        }
        bus.get(sid(1), true, false);
        bus.removeData(sid(4));
        assertEquals(1, count(bus, 1));
        assertEquals(1, count(bus, 2));
        assertEquals(2, count(bus, 3));
        // Raising the limit lets the defragmenter pack the moved data into file 3.
        bus.setMaxFileSize(1000);

        DefragmenterPolicyImpl policy = new DefragmenterPolicyImpl();
        policy.setIfs(bus);
        bus.setDataDefragmenter(policy);
        // an access every 50 ms leaves no quiet second, so nothing moves
        long busyEnd = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < busyEnd) {
            bus.get(sid(2), false, false);
            bus.setOpenDefragmenter(true);
            Thread.sleep(50);
        }
        assertEquals(1, count(bus, 1));

        File first = new File(path("b") + "_000_0000001.dat");
        File second = new File(path("b") + "_000_0000002.dat");
        // Once their remaining data, of sids 2 and 3, has been moved, files 1 and 2 are expected
        // to be deleted.
        waitFor("old files deleted", () -> !first.exists() && !second.exists());
        bus.setOpenDefragmenter(false);
        waitFor("defragmenter ended", () -> policy.getStatus() == AbstractDefragmenterPolicy.INIT);
        // File 3 now holds its own two records plus the two moved ones, and the moved data of sid
        // 2 reads back unchanged.
        assertEquals(4, count(bus, 3));
        assertArrayEquals(new byte[15], bus.get(sid(2), false, true)[2]);
        bus.close();
    }
}
