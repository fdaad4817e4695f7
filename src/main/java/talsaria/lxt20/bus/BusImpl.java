/*
 * Keeps records in an indexed file store opened at busPath, where visitors see each record as a
 * key with a core part and a data part, and edits a flag word inside the core. getFlag reads the
 * core through get. setFlag and clearFlag both go through opFlag, which changes the flag bits and
 * stamps the current time in one accept call. removeData drops only the data. setBusPath must run
 * before open, because open passes the stored path to the parent.
 */
package talsaria.lxt20.bus;

import com.lxt2.base.IBus;
import com.lxt2.base.ICore;
import com.lxt2.base.persist.CoreImpl;
import com.lxt2.base.util.Timestamp;

import talsaria.lxt20.persist.IndexedFilesImpl;

import java.io.File;

import kyotocabinet.Visitor;

public class BusImpl extends IndexedFilesImpl implements IBus {

	private String busPath = "";

	public void open() {
		super.open(busPath);
	}

	public BusImpl() {
		super(2);
	}

	public int getFlag(byte[] sid) {
		byte[][] res = get(sid, false, false);
		// The core sits at index 1 of the get result; a missing record falls through to err_.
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
	 * Sets (bset true) or clears the bits of flg and returns the new flag: flag 0x5 with flg 0x2
	 * set gives 0x7, and flag 0x5 with flg 0x4 cleared gives 0x1. If no record exists, empty
	 * leaves new_ untouched, so the result is -1.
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
				// Writes back the modified core and leaves the data part untouched.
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

	/**
	 * Answers REMOVE for the data of a stored record, so IfsAccept releases its reference and
	 * clears its address; the record and its core stay.
	 */
	static class DataRemover implements BusVisitor {
		@Override
		public byte[][] full(byte[] key, byte[] core, byte[] data) {
			return new byte[][] { Visitor.NOP, Visitor.REMOVE };
		}

		@Override
		public byte[][] empty(byte[] key) {
			return new byte[][] { Visitor.NOP, Visitor.NOP };
		}
	}

	@Override
	public int removeData(byte[] sid) {
		accept(sid, new DataRemover(), 2);
		return err_.get();
	}

	public void setBusPath(String busPath) {
		// Missing directories are created here, so the path exists by the time open uses it.
		File f = new File(busPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		this.busPath = busPath;
	}

	public String getBusPath() {
		return busPath;
	}

	public void setMaxFileSize(int maxSize) {
		maxFileSize(maxSize);
	}

}
