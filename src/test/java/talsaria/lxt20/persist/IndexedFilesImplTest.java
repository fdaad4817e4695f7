/*
 * Tests IndexedFilesImpl against real index and data files in a temporary folder: open and reopen,
 * add, set, reads and removals by key or position, visitors, file roll-over, moving data,
 * statistics and read errors. Each store made through open is listed and closed after the test,
 * and all of them share one path, so a reopen sees the earlier files. A core is 16 zero bytes, and
 * add writes the data Address into its last 8 bytes, which addr reads back.
 */
package talsaria.lxt20.persist;

import static org.junit.Assert.*;

import com.lxt2.base.IBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kyotocabinet.Cursor;
import kyotocabinet.Visitor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexedFilesImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<IndexedFilesImpl> stores = new ArrayList<>();

    @After
    public void closeAll() {
        for (IndexedFilesImpl s : stores) {
            s.close();
        }
    }

    private String path() {
        return new File(tmp.getRoot(), "st").getPath();
    }

    private IndexedFilesImpl open(int partsPower) {
        IndexedFilesImpl s = new IndexedFilesImpl(partsPower);
        stores.add(s);
        assertTrue(s.open(path()));
        return s;
    }

    private static byte[] core() {
        return new byte[16];
    }

    private static Address addr(byte[] core) {
        return new Address(core, core.length - 8);
    }

    /**
     * Records a, b and c with data AA, BB and CC, all in data file 1.
     */
    private static void addABC(IndexedFilesImpl s) {
        s.add("a".getBytes(), core(), "AA".getBytes());
        s.add("b".getBytes(), core(), "BB".getBytes());
        s.add("c".getBytes(), core(), "CC".getBytes());
    }

    private static Map<Integer, Integer> statis(IndexedFilesImpl s) {
        Map<Integer, Integer> map = new HashMap<>();
        s.statis(map);
        return map;
    }

    private File dat(int fno) {
        // With parts power 0 a data file is named from the path and a seven-digit number, for
        // example st_0000001.dat.
        return new File(String.format("%s_%07d.dat", path(), fno));
    }

    @Test
    public void openSecondOpenAndReopenRebuildingCounts() throws Exception {
        IndexedFilesImpl s = new IndexedFilesImpl(0);
        stores.add(s);
        // Opening under a folder that does not exist fails with an error code below -100.
        assertFalse(s.open(new File(tmp.getRoot(), "none/st").getPath()));
        assertTrue(s.errorCode() < -100);
        assertTrue(s.open(path()));
        assertTrue(new File(path() + ".idx").exists());
        // A second open without a close fails with EFQ_NOTCLOSED.
        assertFalse(s.open(path()));
        assertEquals(Err.EFQ_NOTCLOSED, s.errorCode());
        assertEquals("EFQ_NOTCLOSED", Err.msg(s.errorCode()));
        for (int i = 0; i < 3; i++) {
            assertEquals(0, s.add(("k" + i).getBytes(), core(), ("data" + i).getBytes()));
        }
        assertTrue(dat(1).exists());
        s.close();
        // File 9 is created while the store is closed and no record refers to it, so the reopen is
        // expected to delete it and to rebuild the counts from the index.
        assertTrue(dat(9).createNewFile());

        s = open(0);
        assertFalse(dat(9).exists());
        assertTrue(dat(1).exists());
        assertEquals(3, (int) statis(s).get(0));
        assertEquals(3, (int) statis(s).get(1));
        assertEquals("data1", new String(s.get("k1".getBytes(), false, true)[2]));
    }

    @Test
    public void addWritesDataAndAddressAndRefusesBadRecords() {
        IndexedFilesImpl s = new IndexedFilesImpl(0);
        // Adding before open returns EFQ_NOOPEN.
        assertEquals(Err.EFQ_NOOPEN, s.add("k".getBytes(), core(), new byte[4], 0, 4));
        s = open(0);
        byte[] c = core();
        // Offset 1 and length 3 of "abcd" store "bcd", which lands at offset 0 of file 1 with size
        // 3.
        assertEquals(0, s.add("k".getBytes(), c, "abcd".getBytes(), 1, 3));
        assertEquals(1, addr(c).fno());
        assertEquals(0, addr(c).offset());
        assertEquals(3, addr(c).size());
        assertEquals(1, (int) statis(s).get(1));

        // The five-argument add refuses the existing key with -106. The three-argument add returns
        // 0, but the read still gives the first data, "bcd".
        assertEquals(-106, s.add("k".getBytes(), core(), "xy".getBytes(), 0, 2));
        assertEquals(0, s.add("k".getBytes(), core(), "xy".getBytes()));
        assertEquals("bcd", new String(s.get("k".getBytes(), false, true)[2]));

        // 64 KiB is 65536 bytes, one more than the 16-bit size field holds, so both forms of add
        // refuse it and the record count stays at 1.
        byte[] big = new byte[64 * 1024];
        assertEquals(Err.EFQ_DATATOOLONG, s.add("b".getBytes(), core(), big, 0, big.length));
        assertEquals(Err.EFQ_DATATOOLONG, s.add("b".getBytes(), core(), big));
        assertEquals(1, (int) statis(s).get(0));
    }

    @Test
    public void setReleasesTheOldDataFile() {
        IndexedFilesImpl s = open(0);
        // With a 20-byte limit, the second 15-byte record would make 30 bytes, so it opens file 2.
        s.maxFileSize(20);
        assertEquals(0, s.add("k1".getBytes(), core(), new byte[15]));
        assertEquals(0, s.add("k2".getBytes(), core(), new byte[15]));
        assertEquals(2, s.files().cfno());
        // Replacing k1 releases the only reference in file 1, so that file is deleted. The 3 new
        // bytes fit in file 2 (15 + 3 = 18).
        assertEquals(0, s.set("k1".getBytes(), core(), "new".getBytes(), 0, 3));
        assertFalse(dat(1).exists());
        assertEquals("new", new String(s.get("k1".getBytes(), false, true)[2]));

        // The new data of k2 would make file 2 reach 21 bytes, so it goes to file 3, and file 2
        // keeps only the new data of k1.
        assertEquals(0, s.set("k2".getBytes(), core(), "two".getBytes()));
        assertEquals("two", new String(s.get("k2".getBytes(), false, true)[2]));
        assertEquals(1, (int) statis(s).get(2));
        assertEquals(1, (int) statis(s).get(3));
    }

    @Test
    public void getByKeyReadsAndRemoves() {
        IndexedFilesImpl s = open(0);
        addABC(s);

        // Without the data flag the result has two parts: key and core.
        byte[][] r = s.get("a".getBytes(), false, false);
        assertEquals(2, r.length);
        Address a = new Address();
        assertEquals(0, s.getAddr("b".getBytes(), a));
        // The data of b starts at offset 2 because AA takes bytes 0 and 1.
        assertEquals(2, a.offset());
        byte[] data = new byte[2];
        assertEquals(0, s.getData(a, data, 0, 2));
        assertEquals("BB", new String(data));

        // Removing while reading returns the data as the third part and drops one reference from
        // file 1.
        r = s.get("a".getBytes(), true, true);
        assertEquals("AA", new String(r[2]));
        assertEquals(2, (int) statis(s).get(1));
        // A missing key gives null with error -107, named NOREC.
        assertNull(s.get("a".getBytes(), false, false));
        assertEquals(-107, s.errorCode());
        assertEquals("NOREC", Err.msg(s.errorCode()));

        byte[] c = s.get("b".getBytes(), false, false)[1];
        // getData with the remove flag also drops the reference, leaving file 1 at 1.
        assertEquals("BB", new String(s.getData(c, true, true)));
        assertEquals(1, (int) statis(s).get(1));
        // A null core gives EFS_NULLDF.
        assertNull(s.getData(null, false, true));
        assertEquals(Err.EFS_NULLDF, s.errorCode());
    }

    @Test
    public void getByPositionFromHeadAndTail() {
        IndexedFilesImpl s = open(0);
        // On an empty store, position 0 and position -1 both give -107.
        assertNull(s.get(0, false, false));
        assertEquals(-107, s.errorCode());
        assertEquals(-107, s.getAddr(-1, new Address()));

        addABC(s);
        // Position 0 counts from the head, and negative positions count from the tail: -1 is c and
        // -2 is b.
        assertEquals("a", new String(s.get(0, false, false)[0]));
        assertEquals("b", new String(s.get(-2, false, true)[0]));
        Address a = new Address();
        assertEquals(0, s.getAddr(-1, a));
        // The data of c sits at offset 4, after AA and BB.
        assertEquals(4, a.offset());

        byte[][] r = s.get(-1, true, true);
        assertEquals("CC", new String(r[2]));
        assertEquals(2, (int) statis(s).get(0));
        assertEquals(2, (int) statis(s).get(1));
    }

    @Test
    public void acceptWritesPerFlagBits() {
        IndexedFilesImpl s = open(0);
        s.add("k".getBytes(), core(), "old".getBytes());
        final byte[][] seen = new byte[1][];
        // Records the data it is given, sets core byte 0 to 7 and answers new data. For a missing
        // key it answers NOP for both parts.
        class Answer implements IBus.BusVisitor {
            public byte[][] full(byte[] key, byte[] core, byte[] data) {
                seen[0] = data;
                core[0] = 7;
                return new byte[][] { core, "new".getBytes() };
            }

            public byte[][] empty(byte[] key) {
                return new byte[][] { Visitor.NOP, Visitor.NOP };
            }
        }
        // With bit 1 alone the visitor gets no data and only the core changes, so the old data
        // remains.
        s.accept("k".getBytes(), new Answer(), 1);
        assertNull(seen[0]);
        byte[][] r = s.get("k".getBytes(), false, true);
        assertEquals(7, r[1][0]);
        assertEquals("old", new String(r[2]));

        // With bits 2 and 4 the visitor receives the old data and its answer replaces it. The old
        // reference is released, so file 1 still counts 1.
        s.accept("k".getBytes(), new Answer(), 2 | 4);
        assertEquals("old", new String(seen[0]));
        assertEquals("new", new String(s.get("k".getBytes(), false, true)[2]));
        assertEquals(1, (int) statis(s).get(1));

        // A missing key reaches empty, and its NOP answers create no record.
        s.accept("none".getBytes(), new Answer(), 3);
        assertEquals(1, (int) statis(s).get(0));

        // The cursor form takes a positioned cursor. The cursor is disabled after use.
        Cursor cur = s.cursor();
        assertTrue(cur.jump());
        s.accept(cur, new Answer(), 3 | 4, false);
        cur.disable();
        assertEquals("new", new String(seen[0]));
    }

    @Test
    public void rollOverWrapsAndDeletesUnreferencedFiles() {
        IndexedFilesImpl s = open(0);
        // A 10-byte limit lets each 6-byte record fill a file, so a goes to file 1 and b to file
        // 2. With maxFno 3, c is expected to go to the freed file 1, not file 3.
        s.maxFileSize(10);
        s.maxFno(3);
        assertEquals(0, s.add("a".getBytes(), core(), new byte[6]));
        assertEquals(0, s.add("b".getBytes(), core(), new byte[6]));
        assertEquals(2, s.files().cfno());
        s.get("a".getBytes(), true, false);
        assertFalse(dat(1).exists());
        assertEquals(0, s.add("c".getBytes(), core(), new byte[6]));
        assertEquals(1, s.files().cfno());
        assertTrue(dat(1).exists());
        s.get("b".getBytes(), true, false);
        assertFalse(dat(2).exists());
    }

    @Test
    public void moveDataKeepsTheRecordWhenTheWriteFails() {
        IndexedFilesImpl s = open(0);
        s.maxFileSize(10);
        s.maxFno(3);
        assertEquals(0, s.add("k".getBytes(), core(), "kept!!".getBytes()));
        // A 5-byte limit is below the 6-byte data, so moveData finds no room: it returns null with
        // EFS_NOVACANCY, and the record keeps its old data.
        s.maxFileSize(5);
        assertNull(s.moveData("k".getBytes(), s.get("k".getBytes(), false, false)[1]));
        assertEquals(Err.EFS_NOVACANCY, s.errorCode());
        assertEquals("kept!!", new String(s.get("k".getBytes(), false, true)[2]));
    }

    @Test
    public void statisPrintAndView() {
        IndexedFilesImpl s = open(2);
        s.add(new byte[] { 'a', 1 }, core(), "x".getBytes());
        s.add(new byte[] { 'b', 1 }, core(), "y".getBytes());
        s.add(new byte[] { 'c', 6 }, core(), "z".getBytes());
        assertTrue(new File(path() + "_001_0000001.dat").exists());
        assertTrue(new File(path() + "_002_0000001.dat").exists());
        Map<Integer, Integer> map = statis(s);
        assertEquals(3, (int) map.get(0));
        // Statistic keys for a store with parts are part << 16 | fno, so part 1, file 1 is 65537.
        assertEquals(2, (int) map.get(1 << 16 | 1));
        assertEquals(1, (int) map.get(2 << 16 | 1));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.print(new PrintStream(out, true));
        assertEquals("all records: 3\nfile(1,1) records: 2\nfile(2,1) records: 1\n", out.toString());
        List<Map<String, String>> list = new ArrayList<>();
        s.files().view(list);
        assertEquals(2, list.size());
        assertEquals("st_001_0000001.dat", list.get(0).get("name"));
    }

    @Test
    public void readErrorsAreReported() throws Exception {
        IndexedFilesImpl s = open(0);
        s.add("a".getBytes(), core(), "AAAA".getBytes());
        s.close();
        // Cutting the file to 2 bytes makes the 4-byte read fail with EF_READ, while get still
        // returns the record with null data.
        new RandomAccessFile(dat(1), "rw").setLength(2);
        s = open(0);
        assertNull(s.get("a".getBytes(), false, true)[2]);
        assertEquals(Err.EF_READ, s.errorCode());
        s.close();

        s = open(0);
        // Deleting the data file under an open store gives EF_NEXIST on read.
        assertTrue(dat(1).delete());
        assertNull(s.get(0, false, true)[2]);
        assertEquals(Err.EF_NEXIST, s.errorCode());
        s.close();

        s = open(0);
        // With mmap_ set, a core copy whose size is raised to 8 reads past the 2 stored bytes and
        // fails. The index keeps its own core, so the record still reads BB.
        s.mmap_ = true;
        byte[] c = core();
        s.add("b".getBytes(), c, "BB".getBytes());
        addr(c).size(8);
        assertNull(s.getData(c, false, true));
        assertEquals(Err.EF_READ, s.errorCode());
        assertEquals("BB", new String(s.get("b".getBytes(), false, true)[2]));
    }
}
