/*
 * Keeps records in an ordered store under ten-byte keys built from a timestamp and a sequence
 * number, and hands them back one at a time through the inherited cursor. Both add methods take
 * the sequence from the shared counter in_, so records with the same timestamp still get distinct
 * keys. removeHead relies on openCursor to place the cursor, then removes the record under it and
 * returns that record's stored bytes.
 */
package talsaria.lxt20.persist.cache;

import com.lxt2.base.IEntity;
import com.lxt2.base.persist.SID;
import com.lxt2.base.util.Timestamp;

/**
 * 基于时间戳的一个缓存类。
 * <p>
 *   1) 顺序敲人时间戳;
 *   2) 顺序取出时间戳;
 *   3)主要跟时间差相关。比如中间间隔N时间，则分批处理。
 * </p>
 */
public class TsCache extends AbstractCache {

    @Override
    public int add (IEntity ent) {
        // Success yields 0; failure yields -100 minus the code reported by error().
        return super.add(TSKey.bytes(ent.timing(), in_.incrementAndGet()), ent.sidArray()) ? 0 : -100 - error().code();
    }

    public int add (int ts) {
        // The counter is shared with the other add, so each call here takes a fresh sequence
        // number.
        long seq = in_.incrementAndGet();
        // The stored value is seven copies of the low byte of seq; seq 258, for example, gives
        // seven 0x02 bytes.
        return super.add(TSKey.bytes(ts, seq), new byte[]{(byte)seq, (byte)seq, (byte)seq, (byte)seq, (byte)seq, (byte)seq, (byte)seq}) ? 0 : -100 - error().code();
    }

    @Override
    public byte[] removeHead() {
        boolean ret = false;
        if(openCursor()) {
            AbstractCache.cursorRemove remover = new AbstractCache.cursorRemove();
            ret = cur.accept(remover, true, true); // 游标移动到上一个有节点的位置
            if(ret) {
                // After a successful accept, the second slot of the remover's result holds the
                // removed record's value.
                return remover.res_[1];
            }
        }
        return null;
    }

    /**
     * 具体实子类各自的实现方式。允许使用cur成员作为缓存的游标。
     * 游标的起点由找到缓存中最后一个记录的位置。
     * 不需要，由具体实现方案自己控制。
     */
    @Override
    protected boolean openCursor() {
        boolean suc = false;
        if(super.count() > 0) {
            if(cur == null) {
                cur = super.cursor();
                // The seek key uses a timestamp ten units past now. The sequence (1L<<48)-1 is the
                // largest value the six sequence bytes can hold.
                byte[] key = TSKey.bytes(Timestamp.nowLxt() + 10, (1L<<48) - 1);
                suc = cur.jump_back(key);
            }
            else {
                // A cursor already exists, and the removal in removeHead has left it on the previous
                // record; if there is none, re-seek from the far end.
                suc = cur.get(false) != null;
                // If no record is found under the old cursor, seek again from the same far key.
                if(!suc) {
                    byte[] key = TSKey.bytes(Timestamp.nowLxt() + 10, (1L<<48) - 1);
                    suc = cur.jump_back(key);
                }
            }
        }
        return suc;
    }


    private static class TSKey {
        /**
         * Four timestamp bytes followed by six sequence bytes.
         */
        static int LEN = 10;
        /**
         * Bytes are written big-endian, so ts 0x01020304 and seq 5 give 01 02 03 04 00 00 00 00 00
         * 05. Sequence bits above 48 are dropped.
         */
        public static byte[] bytes(int ts, long seq) {
            byte[] arr = new byte[LEN];
            arr[0] = (byte)(ts >> 24);
            arr[1] = (byte)(ts >> 16);
            arr[2] = (byte)(ts >> 8);
            arr[3] = (byte)ts;
            arr[4] = (byte)(seq >> 40);
            arr[5] = (byte)(seq >> 32);
            arr[6] = (byte)(seq >> 24);
            arr[7] = (byte)(seq >> 16);
            arr[8] = (byte)(seq >> 8);
            arr[9] = (byte)seq;
            return arr;
        }
    }



    public static void main (String[] args) {
        TsCache cache = new TsCache();
        cache.add(Timestamp.nowLxt());
        cache.add(Timestamp.nowLxt() + 1);
        cache.add(Timestamp.nowLxt() + 1);
        cache.add(Timestamp.nowLxt() + 1);
        cache.add(Timestamp.nowLxt() + 2);
        cache.add(Timestamp.nowLxt() + 3);
        cache.add(Timestamp.nowLxt() + 4);
        cache.add(Timestamp.nowLxt() + 5);
        cache.add(Timestamp.nowLxt() + 16);
        cache.add(Timestamp.nowLxt() + 27);

        byte[] sidArr = cache.removeHead();
        // Drains the cache. When a read returns null while records remain, it waits ten seconds
        // and tries once more.
        while (cache.count() > 0 || sidArr != null) {
            long sidNo = SID.bytes(sidArr);
            System.out.println(sidNo);
            sidArr = cache.removeHead();
            if (sidArr == null && cache.count() > 0) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sidArr = cache.removeHead();
            }
        }
    }
}
