/*
 * Keeps records as a key-to-core index in a Kyoto Cabinet tree database inherited from ExtendDB,
 * while each record's payload bytes sit in data files reached through files_. The last Address.LEN
 * bytes of every core hold an address into those files. Writes store the data first, then the
 * index entry, and only then add a reference to the file; removals and replacements drop the old
 * reference. Opening scans the whole index to rebuild reference counts before the store accepts
 * calls. Most operations leave their result in err_, with index failures mapped to -100 minus the
 * database's error code.
 */
package talsaria.lxt20.persist;

import com.lxt2.base.IBus;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kyotocabinet.Cursor;
import kyotocabinet.Visitor;

public class IndexedFilesImpl extends ExtendDB implements IndexedFiles {
    protected int max_part_ = 8;
    protected int max_fno_ = 1024;
    protected int max_fsize_ = 1024*1024*10; // 10M
    protected State state_ = State.CLOSED;
    protected String path_ = null;
    protected Files files_ = null;
    protected boolean mmap_ = false;
    protected boolean part_ = false;
    /**
     * Selects a record's part from the low bits of the last key byte.
     */
    protected int mask_ = Address.MASK_PART;

    public int errorCode() {
	return err_.get();
    }

    public int maxPart() {
	return max_part_;
    }

    public int maxFno() {
	return max_fno_;
    }

    /**
     * Only values with 0 < n < Address.MAX_FNO are taken; anything else leaves the limit
     * unchanged, and the current limit is returned either way.
     */
    public int maxFno(int n) {
	if (n > 0 && n < Address.MAX_FNO) {
	    max_fno_ = n;
	}
	return max_fno_;
    }

    public int maxFileSize() {
	return max_fsize_;
    }

    public int maxFileSize(int n) {
	if (n > 0 && n < Address.MAX_FSIZE) {
	    max_fsize_ = n;
	}
	return max_fsize_;
    }

    public int maxRecSize() {
	return Address.MAX_RSIZE;
    }

    public State state() {
	return state_;
    }

    public boolean ready() {
	return state_ == State.OPENED;
    }

    public String path() {
	return path_;
    }

    public boolean mmap() {
	return mmap_;
    }

    public boolean part() {
	return part_;
    }

    public Files files() {
	return files_;
    }

    public IndexedFilesImpl(int partsPower) {
	// partsPower is clamped to 0..3, giving 1, 2, 4 or 8 parts; for example, 2 gives max_part_ 4
	// and mask_ 3, so a key ending in byte 0x0E goes to part 2, while 0 gives mask 0 and a single
	// part.
	partsPower = partsPower < 0 ? 0 : (partsPower > 3 ? 3 : partsPower);
	part_ = partsPower > 0;
	max_part_ = 1 << partsPower;
	mask_ = max_part_-1;
	files_ = part_ ?
	    new FilesAsParts(this) : new FilesAsOnePart(this);
    }

    public boolean open(String path) {
	err_.set(0);
	if (state_ != State.CLOSED) {
	    err_.set(Err.EFQ_NOTCLOSED);
	    return false;
	}
	state_ = State.OPENING;
	// The index is path plus ".idx", a tree database opened writable, created if absent, with
	// automatic transactions.
	if (!open(path + ".idx#type=tree#dfunit=10", OWRITER | OCREATE | OAUTOTRAN)) {
	    err_.set(-100 - error().code());
	    state_ = State.CLOSED;
	    return false;
	}
	path_ = path;
	// While in SCANNING, ready() is false and every data call answers EFQ_NOOPEN.
	state_ = State.SCANNING;

	// rebuild the reference counts of the data files from the index
	class VisitorImpl implements Visitor {
	    Address addr_ = new Address();
	    public byte[] visit_full(byte[] key, byte[] value) {
		// Each index entry adds exactly one reference to the file named by its address tail.
		addr_.wrap(value, value.length-Address.LEN);
		files_.incrRC(addr_);
		return NOP;
	    }
	    public byte[] visit_empty(byte[] key) {
		return NOP;
	    }
	}
	VisitorImpl visitor = new VisitorImpl();
	// The false flag makes this a read-only walk over the index.
	this.iterate(visitor, false);
	// Runs only after reference counts have been rebuilt from the whole index.
	files_.patrolDataFiles();
	state_ = State.OPENED;
	return true;
    }

    /**
     * Acts only when OPENED; in any other state it does nothing and still returns true.
     */
    public boolean close() {
	err_.set(0);
	if (state_ == State.OPENED) {
	    state_ = State.CLOSING;
	    super.close();
	    if (files_ != null) {
		files_.close();
	    }
	    state_ = State.CLOSED;
	}
	return true;
    }

    public int add(byte[] key, byte[] core,
	       byte[] data) {
	class AddVisitor implements IBus.BusVisitor {
	    byte[] core_; byte[] data_;
	    AddVisitor(byte[] core, byte[] data) {
		core_ = core; data_ = data;
	    }
	    public byte[][] full(byte[] key, byte[] core, byte[] data) {
		return new byte[][]{Visitor.NOP, Visitor.NOP};
	    }
	    public byte[][] empty(byte[] key) {
		return new byte[][]{core_, data_};
	    }
	}
	// Flag 3 writes core and data: an existing key is left untouched, and a missing key gets both.
	accept(key, new AddVisitor(core, data), 3);
	return err_.get();
    }

    public int add(byte[] key, byte[] core,
		   byte[] data, int offset, int length) {
	int err = 0;
	if (state_ != State.OPENED) {
	    err = Err.EFQ_NOOPEN;
	}
	if (err>=0 && length >= maxRecSize()) {
	    err = Err.EFQ_DATATOOLONG;
	}
	// The address is built before the error checks, so core and key must be non-null and key
	// non-empty even when the store is not open.
	Address addr = new Address(core, core.length-Address.LEN);
	addr.part(key[key.length-1]&mask_);
	if (err >= 0) {
	    err = files_.writeData(addr, data, offset, length);
	}
	if (err >= 0) {
	    if (super.add(key, core)) {
		files_.incrRC(addr);
	    } else {
		err = -100 - error().code();
	    }
	}
	err_.set(err);
	return err;
    }

    public int set(byte[] key, byte[] core,
	       byte[] data) {
	class SetVisitor implements IBus.BusVisitor {
	    byte[] core_; byte[] data_;
	    SetVisitor(byte[] core, byte[] data) {
		core_ = core; data_ = data;
	    }
	    public byte[][] full(byte[] key, byte[] core, byte[] data) {
		return new byte[][]{core_, data_};
	    }
	    public byte[][] empty(byte[] key) {
		return new byte[][]{core_, data_};
	    }
	}
	// Both branches return the new pair, so the key is written whether or not it already exists.
	accept(key, new SetVisitor(core, data), 3);
	return err_.get();
    }

    public int set(byte[] key, byte[] core,
		   byte[] data, int offset, int length) {
	int err = 0;
	if (state_ != State.OPENED) {
	    err = Err.EFQ_NOOPEN;
	}
	if (err>=0 && length >= maxRecSize()) {
	    err = Err.EFQ_DATATOOLONG;
	}
	Address addr = new Address(core, core.length-Address.LEN);
	addr.part(key[key.length-1]&mask_);
	if (err >= 0) {
	    err = files_.writeData(addr, data, offset, length);
	}
	if (err >= 0) {
	    // A non-null oldVal is the replaced entry; its file loses a reference only after the new
	    // address has gained one.
	    byte[] oldVal = cover(key, addr.array());
	    err = err_.get();
	    if (err >= 0) {
		files_.incrRC(addr);
		if (oldVal != null) {
		    Address old = new Address(oldVal, oldVal.length-Address.LEN);
		    files_.decrRC(old);
		}
	    }
	}
	err_.set(err);
	return err;
    }

    /**
     * Returns {key, core} or {key, core, data} when rdf is set; rmv also removes the index entry
     * and drops its data reference, and a failed read leaves slot 2 null with err_ set.
     */
    public byte[][] get(byte[] key, boolean rmv, boolean rdf) {
	int err = 0;
	byte[][] res = null;
	if (state_ == State.OPENED) {
	    byte[] core = get(key, rmv);
	    err = err_.get();
	    if (core != null) {
		Address addr = null;
		res = new byte[rdf ? 3 : 2][];
		res[0] = key; res[1] = core;
		if (rdf || rmv) {
		    addr = new Address(core, core.length-Address.LEN);
		}
		if (rdf) {
		    byte[] data = new byte[addr.size()];
		    err = files_.readData(addr, data, 0, addr.size());
		    if (err >= 0) {
			res[2] = data;
		    }
		}
		if (rmv) {
		    files_.decrRC(addr);
		}
	    }
	} else {
	    err = Err.EFQ_NOOPEN;
	}
	err_.set(err);
	return res;
    }

    /**
     * Works from a core alone and never touches the index.
     */
    public byte[] getData(byte[] core, boolean rmv, boolean rdf) {
	byte[] data = null;
	int err = 0;
	if (state_ == State.OPENED) {
	    if (core != null) {
		Address addr = null;
		if (rdf || rmv) {
		    addr = new Address(core, core.length-Address.LEN);
		}
		if (rdf) {
		    data = new byte[addr.size()];
		    err = files_.readData(addr, data, 0, addr.size());
		    if (err < 0) {
			data = null;
		    }
		}
		if (rmv) {
		    files_.decrRC(addr);
		}
	    } else {
		err = Err.EFS_NULLDF;
	    }
	} else {
	    err = Err.EFQ_NOOPEN;
	}
	err_.set(err);
	return data;
    }
    
    public byte[] moveData(byte[] key, byte[] core) {
	byte[] data = null;
	int err = 0;
	if (state_ == State.OPENED) {
	    if (core != null) {
		Address addr = new Address(core, core.length-Address.LEN);
		data = new byte[addr.size()];
		err = files_.readData(addr, data, 0, addr.size());
		if (err >= 0) {
		    // Snapshot of the current address, taken before writeData sets addr to the new place.
		    Address old = new Address(addr.value());
		    // The data is rewritten at a new place before the index is pointed at it; the old
		    // reference is released last, and a failed write leaves the record where it was.
		    err = files_.writeData(addr, data, 0, data.length);
		    if (err >= 0) {
			cover(key, addr.array());
			files_.incrRC(addr);
			files_.decrRC(old);
			return core;
		    }
		}
	    } else {
		err = Err.EFS_NULLDF;
	    }
	} else {
	    err = Err.EFQ_NOOPEN;
	}
	err_.set(err);
	return null;
    }

    public byte[][] get(int idx, boolean rmv, boolean rdf) {
	int err = 0;
	byte[][] res = null;
	if (state_ == State.OPENED) {
	    byte[][] tmp = get(idx, rmv);
	    err = err_.get();
	    if (tmp != null) {
		res = new byte[rdf ? 3 : 2][];
		res[0] = tmp[0]; res[1] = tmp[1];
		Address addr = null;
		if (rdf || rmv) {
		    addr = new Address(tmp[1], tmp[1].length-Address.LEN);
		}
		if (rdf) {
		    byte[] data = new byte[addr.size()];
		    err = files_.readData(addr, data, 0, addr.size());
		    if (err >= 0) {
			res[2] = data;
		    }
		}
		if (rmv) {
		    files_.decrRC(addr);
		}
	    }
	} else {
	    err = Err.EFQ_NOOPEN;
	}
	err_.set(err);
	return res;
    }

    /**
     * Fills addr from the index entry without reading any data.
     */
    public int getAddr(byte[] key, AddressInFiles addr) {
	byte[][] res = get(key, false, false);
	if (res != null && addr != null) {
	    addr.wrap(res[1], res[1].length-Address.LEN);
	}
	return err_.get();
    }

    public int getAddr(int idx, AddressInFiles addr) {
	byte[][] res = get(idx, false, false);
	if (res != null && addr != null) {
	    addr.wrap(res[1], res[1].length-Address.LEN);
	}
	return err_.get();
    }

    public int getData(AddressInFiles addr, byte[] data,
		       int offset, int length) {
	int err = state_ == State.OPENED ? files_.readData(addr, data, offset, length) : Err.EFQ_NOOPEN;
	err_.set(err);
	return err;
    }

    // flag bits: 1 = write the core, 2 = write the data, 4 = read the old data
    private class IfsAccept implements Visitor {
	IBus.BusVisitor visitor_ = null;
	int flag_ = 0;
	/**
	 * After a visit, holds the visitor's normalised pair that accept returns.
	 */
	byte[][] newValue_ = null;
	IfsAccept(IBus.BusVisitor iv, int f) {
	    visitor_ = iv; flag_ = f;
	}

	@Override
	public byte[] visit_full(byte[] key, byte[] value) {
	    // A zero address value means the record has no data, so no read is attempted.
	    Address old = new Address();
	    old.copyFrom(value, value.length-Address.LEN, Address.LEN);
	    byte[] data = null;
	    if ((flag_ & 4) != 0 &&
		old.value() != 0) {
		data = new byte[old.size()];
		int err = files_.readData(old, data, 0, old.size());
		if (err < 0) {
		    err_.set(err);
		    return NOP;
		}
	    }
	    newValue_ = visitor_.full(key, value, data);
	    if (newValue_ == null || newValue_.length != 2) {
		return NOP;
	    } else {
		// A null in either slot of the visitor's pair means REMOVE.
		if (newValue_[0] == null) {
		    newValue_[0] = REMOVE;
		}
		if (newValue_[1] == null) {
		    newValue_[1] = REMOVE;
		}
		if (newValue_[1].length >= Address.MAX_RSIZE) {
		    err_.set(Err.EFQ_DATATOOLONG);
		    return NOP;
		}
		// Without flag 2 the data is never touched, and without flag 1 the core is left as it was
		// too.
		if ((flag_&2) == 0 || newValue_[1] == NOP) {
		    newValue_[1] = NOP;
		    if ((flag_&1) == 0) {
			newValue_[0] = NOP;
		    }
		} else if (newValue_[1] == REMOVE) {
		    // Dropping the data keeps the stored core unless flag 1 supplies another; a kept core
		    // has its address zeroed to mark that it has no data.
		    files_.decrRC(old);
		    if ((flag_&1) == 0 ||
			newValue_[0] == NOP) {
			newValue_[0] = value;
		    }
		    if (newValue_[0] != REMOVE) {
			old.wrap(newValue_[0], newValue_[0].length-Address.LEN);
			old.value(0);
		    }
		} else if (newValue_[1] != NOP) {
		    if ((flag_&1) == 0 ||
			newValue_[0] == NOP) {
			newValue_[0] = value;
		    }
		    Address addr = new Address(newValue_[0],
					       newValue_[0].length-Address.LEN);
		    // Removing the whole record writes no new data but still releases the old reference.
		    if ((flag_&1) != 0 && newValue_[0] == REMOVE) {
			newValue_[1] = NOP;  // do not write a literal data.
		    } else {
			// For example, with flag 3 and a pair {newCore, newData}, the data is written at
			// newCore's address, that file gains a reference, the old file loses one, and newCore
			// is stored.
			addr.part(key[key.length-1]&mask_);
			int err = files_.writeData(addr, newValue_[1], 0, newValue_[1].length);
			if (err < 0) {
			    err_.set(err);
			    return NOP;
			}
			files_.incrRC(addr);
		    }
		    files_.decrRC(old);
		}
		return newValue_[0];
	    }
	}

	@Override
	public byte[] visit_empty(byte[] key) {
	    newValue_ = visitor_.empty(key);
	    if (newValue_ == null || newValue_.length != 2) {
		return NOP;
	    } else {
		if (newValue_[0] == null) {
		    newValue_[0] = REMOVE;
		}
		if (newValue_[1] == null) {
		    newValue_[1] = REMOVE;
		}
		if (newValue_[1].length >= Address.MAX_RSIZE) {
		    err_.set(Err.EFQ_DATATOOLONG);
		    return NOP;
		}
		// A missing key with no data to write stores a core only when flag 1 is set and the core
		// is not REMOVE.
		if ((flag_&2) == 0 ||
		    newValue_[1] == NOP || newValue_[1] == REMOVE) {
		    newValue_[1] = NOP;
		    if ((flag_&1) == 0 ||
			newValue_[0] == REMOVE) {
			newValue_[0] = NOP;
		    }
		} else if (newValue_[0] == REMOVE) {
		    newValue_[0] = NOP;
		    newValue_[1] = NOP;
		} else {
		    Address addr = null;
		    if ((flag_&1) != 0 &&
			newValue_[0] != NOP) {
			addr = new Address(newValue_[0],
					   newValue_[0].length-Address.LEN);
		    } else {
			addr = new Address();
		    }
		    addr.part(key[key.length-1]&mask_);
		    int err = files_.writeData(addr, newValue_[1], 0, newValue_[1].length);
		    if (err < 0) {
			err_.set(err);
			return NOP;
		    }
		    files_.incrRC(addr);
		    // Without a supplied core, the bare address bytes become the stored value.
		    if ((flag_&1) == 0 ||
			newValue_[0] == NOP) {
			return addr.array();
		    }
		}
		return newValue_[0];
	    }
	}
	
    }

    public byte[][] accept(byte[] key, IBus.BusVisitor visitor, int flag) {
	err_.set(0);
	IfsAccept ia = new IfsAccept(visitor, flag);
	// By Java precedence this is (flag & 1) | 2, which is never zero, so the visit is always
	// writable.
	boolean suc = accept(key, ia, (flag & 1 | 2) != 0);
	if (err_.get() >= 0 && !suc) {
	    err_.set(-100 - error().code());
	}
	// Yields null on error, and also when the visitor returned no pair.
	return err_.get() >= 0 ? ia.newValue_ : null;
    }

    public byte[][] accept(Cursor cur, IBus.BusVisitor visitor, int flag, boolean step) {
	err_.set(0);
	IfsAccept ia = new IfsAccept(visitor, flag);
	// Same as the keyed form, with the cursor stepping when step is set.
	boolean suc = cur.accept(ia, (flag & 1 | 2) != 0, step);
	if (err_.get() >= 0 && !suc) {
	    err_.set(-100 - error().code());
	}
	return err_.get() >= 0 ? ia.newValue_ : null;
    }

    public void statis(Map<Integer, Integer> res) {
	if (state_ == State.OPENED) {
	    // Key 0 carries the total index record count; files_ adds its own entries.
	    res.put(0, (int)count());
	    files_.statis(res);
	}
    }

    public void print(PrintStream out) {
	if (!ready()) {
	    return;
	}
	HashMap<Integer,Integer> map = new HashMap<>();
	statis(map);
	Integer[] fns = new Integer[map.size()];
	map.keySet().toArray(fns);
	Arrays.sort(fns);
	out.printf("all records: %d\n", map.get(0));
	for (Integer fno : fns) {
	    // Key 0 is the total; other keys print as two 16-bit halves, so 0x00020005 prints
	    // file(2,5).
	    if (fno == 0) continue;
	    out.printf("file(%d,%d) records: %d\n",
		       fno >> 16, fno & 0x0000ffff, map.get(fno));
	}
    }
}
