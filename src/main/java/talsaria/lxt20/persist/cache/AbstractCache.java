package talsaria.lxt20.persist.cache;

import com.lxt2.base.IEntity;

import java.util.concurrent.atomic.AtomicLong;

import kyotocabinet.Cursor;
import kyotocabinet.DB;
import kyotocabinet.Visitor;

/**
 * An in-memory cache kept in key order, in Kyoto Cabinet's cache tree database; subclasses
 * choose the keys and where the cursor cur starts.
 */
public abstract class AbstractCache extends DB {

	protected AtomicLong in_ = new AtomicLong();
	protected Cursor cur = null;

	public AbstractCache() {
		super();
		// The name "%" opens Kyoto Cabinet's in-memory cache tree, which keeps records in key
		// order and writes nothing to disk.
		open("%", OWRITER | OCREATE);
	}

	public abstract int add(IEntity ent);

	public abstract byte[] removeHead();

	protected abstract boolean openCursor();

	/**
	 * Removes the record it visits and keeps it in res_ as {key, value}.
	 */
	static class cursorRemove implements Visitor {
		/**
		 * Stays null when the visit finds no record, because visit_empty never sets it.
		 */
		byte[][] res_ = null;

		public byte[] visit_full(byte[] key, byte[] value) {
			res_ = new byte[][] { key, value };
			return REMOVE;
		}

		public byte[] visit_empty(byte[] key) {
			return NOP;
		}
	}
}
