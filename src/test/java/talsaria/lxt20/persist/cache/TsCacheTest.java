/*
 * Checks that TsCache gives entries back newest time first, and that one far-future entry is
 * counted but never handed out by removeHead.
 */
package talsaria.lxt20.persist.cache;

import static org.junit.Assert.*;

import com.lxt2.base.IEntity;
import com.lxt2.base.persist.SID;
import com.lxt2.base.util.Timestamp;

import org.junit.Test;

public class TsCacheTest {
    @Test
    public void newestFirstUpToTenSecondsAhead() {
        final int now = Timestamp.nowLxt();
        TsCache cache = new TsCache();
        cache.add(now);
        cache.add(now + 2);
        cache.add(now + 1);
        cache.add(now + 60);
        assertEquals(0, cache.add(new IEntity() {
            public int timing() {
                return now + 3;
            }

            public byte[] sidArray() {
                return new byte[] { 0, 0, 0, 0, 0, 1, 2 };
            }
        }));
        assertEquals(5, cache.count());

        // The entry at now + 3 comes first, and its SID reads back as 0x0102.
        assertEquals(0x0102, SID.bytes(cache.removeHead()));
        assertEquals(2, cache.removeHead()[0]);
        assertEquals(3, cache.removeHead()[0]);
        assertEquals(1, cache.removeHead()[0]);
        // After four removals the head is null, yet one entry is still counted.
        assertNull(cache.removeHead());
        assertEquals(1, cache.count());
    }
}
