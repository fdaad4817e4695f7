import java.io.File;

import talsaria.lxt20.bus.BusImpl2;
import talsaria.lxt20.bus.policy.DefragmenterPolicyImpl;
import talsaria.lxt20.util.LongByteArray;

/**
 * A bus in the folder given as the argument, with its defragmenter wired: records, a flag, a read,
 * a data removal, and the statistics before and after the store has been quiet.
 */
public class BusExample {
    public static void main(String[] args) throws Exception {
        new File(args[0]).mkdirs();
        BusImpl2 bus = new BusImpl2();
        bus.setBusPath(new File(args[0], "bus").getPath());
        // A 16-byte limit lets no data file hold two of the 9-byte messages, so the records spread
        // over several files.
        bus.setMaxFileSize(16);
        DefragmenterPolicyImpl policy = new DefragmenterPolicyImpl();
        policy.setIfs(bus);
        bus.setDataDefragmenter(policy);
        bus.setOpenDefragmenter(true);
        bus.open();

        LongByteArray sid = new LongByteArray((short) 7);
        for (int i = 1; i <= 8; i++) {
            // a core: flag word, time stamp, then the 8-byte address that add fills in
            bus.add(sid.bytes(i), new byte[16], ("message " + i).getBytes());
        }
        // Raised once the records are in, so the defragmenter can gather the scattered data into
        // one file.
        bus.setMaxFileSize(1024 * 1024);
        bus.setFlag(sid.bytes(3), 0x2);
        System.out.println("flag of 3: " + bus.getFlag(sid.bytes(3)));
        byte[][] rec = bus.get(sid.bytes(5), false, true);
        System.out.println("data of 5: " + new String(rec[2]));
        System.out.println("removeData(2): " + bus.removeData(sid.bytes(2)));
        bus.print(System.out);

        // after a whole second with no access the scanner starts the defragmenter
        Thread.sleep(2500);
        System.out.println("after defragmentation:");
        bus.print(System.out);
        // The defragmenter is switched off before close; the test waits for it to return to INIT
        // before closing.
        bus.setOpenDefragmenter(false);
        bus.close();
    }
}
