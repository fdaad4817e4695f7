/*
 * Stores records and handles flags the same way as BusImpl, but every add, set, get and accept
 * overload first bumps actionCount. open starts a SpeedScaner thread that checks the count against
 * topLimit once a second. While openDefragmenter is on, it starts the data defragmenter in quiet
 * seconds and stops it in busy ones. close clears the scanner's run flag before closing the store.
 * getFlag and opFlag reach the store through the overridden get and accept, so flag reads and
 * writes are counted too.
 */
package talsaria.lxt20.bus;

import com.lxt2.base.IBus;
import com.lxt2.base.ICore;
import com.lxt2.base.persist.CoreImpl;
import com.lxt2.base.util.Timestamp;

import talsaria.lxt20.bus.policy.IDefragmenterPolicy;
import talsaria.lxt20.persist.IndexedFilesImpl;

import java.util.concurrent.atomic.AtomicInteger;

import kyotocabinet.Cursor;
import kyotocabinet.Visitor;

public class BusImpl2 extends IndexedFilesImpl implements IBus {

	private String busPath = "";
	/**
	 * Counts accesses since the scanner last reset it; shared between caller threads and the
	 * scanner thread.
	 */
	private AtomicInteger actionCount = new AtomicInteger(0);
	private SpeedScaner ss = new SpeedScaner();
	/**
	 * The highest per-second access count that still lets defragmentation run; with the default 0,
	 * only a second with no counted access starts it.
	 */
	private int topLimit = 0;
	private IDefragmenterPolicy dataDefragmenter = null;
	private boolean openDefragmenter = false;
	/**
	 * Only stored and returned here; the scanner drives dataDefragmenter instead.
	 */
	private IDefragmenterPolicy policy = null;

	public void open() {
		super.open(busPath);
		ss.init();
	}

	public BusImpl2() {
		super(2);
	}

	public int getFlag(byte[] sid) {
		byte[][] res = get(sid, false, false);
		if (res != null && res.length > 1) {
			ICore core = CoreImpl.wrap(res[1]);
			return core.flag();
		}
		return err_.get();
	}

	public int setFlag(byte[] sid, int flg) {
		return opFlag(sid, flg, true);
	}

	public int clearFlag(byte[] sid, int flg) {
		return opFlag(sid, flg, false);
	}

	/**
	 * Example: flag 0x5 with flg 0x2 set gives 0x7; the result is -1 if the record is absent.
	 */
	protected int opFlag(byte[] sid, int flg, boolean bset) {
		class VisitorImpl implements BusVisitor {

			int flg_ = 0x00;
			int new_ = -1;
			boolean bset_ = true;
			CoreImpl core_ = null;

			VisitorImpl(int flg, boolean bset) {
				flg_ = flg;
				bset_ = bset;
			}

			@Override
			public byte[][] full(byte[] key, byte[] core, byte[] data) {
				core_ = CoreImpl.wrap(core);
				new_ = core_.flag();
				if (bset_) {
					new_ |= flg_;
				} else {
					new_ &= (~flg_);
				}
				core_.flag(new_);
				core_.times(Timestamp.nowLxt());
				return new byte[][] { core, Visitor.NOP };
			}

			@Override
			public byte[][] empty(byte[] key) {
				return new byte[][] { Visitor.NOP, Visitor.NOP };
			}

		};
		VisitorImpl vst = new VisitorImpl(flg, bset);
		accept(sid, vst, 1);
		return vst.new_;
	}

	@Override
	public int removeData(byte[] sid) {
		accept(sid, new BusImpl.DataRemover(), 2);
		return err_.get();
	}

	public void setBusPath(String busPath) {
		this.busPath = busPath;
	}

	public String getBusPath() {
		return busPath;
	}

	public void setMaxFileSize(int maxSize) {
		maxFileSize(maxSize);
	}

	/**
	 * Each overridden access bumps actionCount before delegating; SpeedScaner reads and resets it
	 * about once a second.
	 */
	public int add(byte[] key, byte[] core, byte[] data) {
		actionCount.incrementAndGet();
		return super.add(key, core, data);
	}

	public int add(byte[] key, byte[] core, byte[] data, int offset, int length) {
		actionCount.incrementAndGet();
		return super.add(key, core, data, offset, length);
	}

	public int set(byte[] key, byte[] core, byte[] data) {
		actionCount.incrementAndGet();
		return super.set(key, core, data);
	}

	public int set(byte[] key, byte[] core, byte[] data, int offset, int length) {
		actionCount.incrementAndGet();
		return super.set(key, core, data, offset, length);
	}

	public byte[][] get(byte[] key, boolean rmv, boolean rdf) {
		actionCount.incrementAndGet();
		return super.get(key, rmv, rdf);
	}

	public byte[][] get(int idx, boolean rmv, boolean rdf) {
		actionCount.incrementAndGet();
		return super.get(idx, rmv, rdf);
	}

	public byte[][] accept(byte[] key, BusVisitor visitor, int flag) {
		actionCount.incrementAndGet();
		return super.accept(key, visitor, flag);
	}

	public byte[][] accept(Cursor cur, BusVisitor visitor, int flag,
			boolean step) {
		actionCount.incrementAndGet();
		return super.accept(cur, visitor, flag, step);
	}

	public boolean close() {
		ss.destory();
		return super.close();
	}

	class SpeedScaner implements Runnable {
		private volatile boolean runFlag = false;

		public void init() {
			runFlag = true;
			Thread t = new Thread(this);
			t.start();
		}

		/**
		 * Only clears runFlag; the thread leaves its loop after the sleep in progress, up to a
		 * second later.
		 */
		public void destory() {
			runFlag = false;
		}

		public void run() {
			while (runFlag) {
				if (openDefragmenter) {
					// getAndSet reads and zeroes the count in one step, so accesses that land
					// during the check count toward the next second. With topLimit 0, a second
					// with 3 accesses calls stopDefrag. The count is only reset while
					// openDefragmenter is true, and dataDefragmenter must be set by then because
					// it is dereferenced here.
					if (actionCount.getAndSet(0) <= topLimit) {
						getDataDefragmenter().startDefrag();
					} else {
						getDataDefragmenter().stopDefrag();
					}
				}

				// Sleeps to the next whole second, e.g. at 12:00:00.347 it sleeps 653 ms.
				long begin = System.currentTimeMillis() % 1000;

				// An interrupt just ends the sleep early; the loop then rechecks runFlag.
				try {
					Thread.sleep(1000 - begin);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void setOpenDefragmenter(boolean openDefragmenter) {
		this.openDefragmenter = openDefragmenter;
	}

	public void setPolicy(IDefragmenterPolicy policy) {
		this.policy = policy;
	}

	public IDefragmenterPolicy getPolicy() {
		return policy;
	}

	/**
	 * Unlike add, set, get and accept, moveData and cursor are not counted, so a defragmenter
	 * walking the store does not add to actionCount.
	 */
	@Override
	public byte[] moveData(byte[] key, byte[] core) {
		return super.moveData(key, core);
	}

	@Override
	public Cursor cursor() {
		return super.cursor();
	}

	public void setDataDefragmenter(IDefragmenterPolicy dataDefragmenter) {
		this.dataDefragmenter = dataDefragmenter;
	}

	public IDefragmenterPolicy getDataDefragmenter() {
		return dataDefragmenter;
	}

}
