/*
 * Extends the Kyoto Cabinet DB with a positional get, a get-and-remove by key and an overwrite
 * that returns the previous value. Each operation records its outcome in a per-thread code, 0 on
 * success or -100 minus the database error code otherwise, so concurrent threads never see each
 * other's status.
 */
package talsaria.lxt20.persist;

import kyotocabinet.Cursor;
import kyotocabinet.DB;
import kyotocabinet.Visitor;

public class ExtendDB extends DB {
	public ExtendDB() { super(); }
	public ExtendDB(int opts) { super(opts); }
	
	protected ThreadLocal<Integer> err_ = new ThreadLocal<Integer>() {
	    @Override protected Integer initialValue() { return 0; }
	};
	
	/**
	 * idx: >=0:从头部起的位置(0为头), <0:从尾部起的位置(-1为尾)
	 */
	public byte[][] get(int idx, boolean rmv) {
		Cursor cur = this.cursor();
		byte[][] res = null;
		if (cur!=null) {
			boolean suc = true;

			// A negative idx jumps to the last record and steps back -idx-1 times, so -3 steps
			// back twice; a non-negative idx steps forward idx times from the first record.
			if (idx<0) {
				suc = cur.jump_back();
				for (int i=0; suc && i<(-idx-1); ++i) {
					suc = cur.step_back();
				}
			} else {
				suc = cur.jump();
				for (int i=0; suc && i<idx; ++i) {
					suc = cur.step();
				}
			}
			
			if (suc==true) {
				if (rmv) {
					// Removal goes through a visitor so the record is read and deleted in one
					// cursor accept; writable is true and step is false, so the cursor is not
					// advanced.
					class cursorRemove implements Visitor {
						byte[][] res_ = null;
						public byte[] visit_full(byte[] key, byte[] value) {
							res_ = new byte[2][];
							res_[0] = key;
							res_[1] = value;
							return REMOVE;
						}
						public byte[] visit_empty(byte[] key) { return NOP; }
					}
					cursorRemove visitor = new cursorRemove();
					suc = cur.accept(visitor, true, false);
					if (suc) { res = visitor.res_; }
				} else {
					res = cur.get(false);
				}
			}
			// The cursor is released before returning, whether or not a record was found.
			cur.disable();
			cur = null;
		}
		// A missing record counts as an error, so a null result sets -100 minus the current
		// database error code.
		err_.set((res!=null) ? 0 : -100-this.error().code());
		return res;
	}
	public byte[] get(byte[] key, boolean rmv) {
		byte[] res = null;
		if (rmv) {
			class keyRemove implements Visitor {
				byte[] value_ = null;
				public byte[] visit_full(byte[] key, byte[] value) {
					value_ = value;
					return REMOVE;
				}
				public byte[] visit_empty(byte[] key) { return NOP; }
			}
			keyRemove visitor = new keyRemove();
			if (accept(key, visitor, true)) { res = visitor.value_; }
		} else {
			res = get(key);
		}
		err_.set(res!=null ? 0 : -100-this.error().code());
		return res;
	}
	public byte[] cover(byte[] key, byte[] value) {
		class owVisitor implements Visitor {
			byte[] new_ = null;
			byte[] old_ = null;
			public owVisitor(byte[] nw) { new_ = nw; }
			public byte[] visit_full(byte[] key, byte[] value) {
				old_ = value;
				return new_;
			}
			/**
			 * visit_empty also returns the new value, so cover inserts when the key is absent and
			 * then returns null as the old value.
			 */
			public byte[] visit_empty(byte[] key) { return new_; }
		}
		owVisitor visitor = new owVisitor(value);
		boolean suc = accept(key, visitor, true);
		err_.set(suc ? 0 : -100-this.error().code());
		return suc ? visitor.old_ : null;
	}
};
