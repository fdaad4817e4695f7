/*
 * Wraps one on-disk data file for appending records and reading them back by offset. It opens the
 * file lazily, either read-only (optionally through a read-only memory map) or read-write, and
 * keeps a reference count that callers use to decide when the file may be deleted. Every method
 * that touches the handle, the map or the write position runs under the one write lock, so reads
 * and writes on the same file are serialized. close resets all state, so the next call reopens the
 * file from scratch.
 */
package talsaria.lxt20.persist;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DataFile {
    String			name_ = null;
    IndexedFiles	parent_ = null;
	ReentrantReadWriteLock	lock_ = new ReentrantReadWriteLock();
	/**
	 * Count of live references to records in this file; FilesAsOnePart deletes the file once the
	 * count reaches zero and the file is not its current write target.
	 */
	AtomicInteger	rnum_ = new AtomicInteger();
	/**
	 * Next append offset, set to the file length when the file is opened for writing, so writes
	 * always go to the end.
	 */
	int wpos_ = -1;
	boolean		write_ = false;
	boolean		exists_ = false;
	RandomAccessFile	file_ = null;
	MappedByteBuffer	buf_ = null;
    
	public boolean write()							{ return write_; }
	public DataFile(IndexedFiles p, String name)	{ parent_ = p; name_ = name; }    
    
	public int close()
	{
		int ret = 0;

		lock_.writeLock().lock();
		buf_ = null;
		if (file_!=null) {
			try {file_.close();} catch (Exception e) {ret = Err.EF_CLOSE;}
		}
		file_ = null;
		wpos_ = 0;
		rnum_.set(0);
		write_ = false;
		exists_ = false;
		lock_.writeLock().unlock();

		return ret;
	}
	public int incrRC()				{ return rnum_.incrementAndGet(); }
	public int decrRC()				{ return rnum_.decrementAndGet(); }
	public int getRC()				{ return rnum_.get(); }
	/**
	 * Closes first so the handle is released before deleting. It skips the deletion if closing
	 * failed, and reports EF_FAILDEL when the file is already gone.
	 */
	public int delFile() {
		int ret = close();
		File f = new File(name_);
		if (ret==0) {
			if (!f.exists() || !f.delete()) {
				ret = Err.EF_FAILDEL;
			}
		}
		return ret;
	}

	/**
	 * Always returns a size-byte array, even on failure; the outcome is only in err, so callers
	 * must check err.code() before using the bytes.
	 */
	public byte[]	readData(int off, int size, Err err) {
		byte[] data = new byte[size];
		err.code(readData(off, data, 0, size));
		return data;			
	}
	/**
	 * Reads size bytes at off into dst; returns 0 only when exactly size bytes were read, else the
	 * error code, EF_READ for a short read.
	 */
	public int	readData(int off, byte[] dst, int offset, int size) {
		int len = -1;
		int err = 0;

		// lock
		lock_.writeLock().lock();
		
		if (file_==null && exists_==false) {
			File f = new File(name_);
			exists_ = f.exists();
			if (exists_==false) { err = Err.EF_NEXIST; }
		}
		if (file_==null && exists_==true) {
			try	{ file_ = new RandomAccessFile(name_, "r"); }
			catch (Exception e)		{ file_ = null; err = Err.EF_OPEN4RD; }
			write_ = false;
		}
		// In write mode the map covers only the bytes up to wpos_ at mapping time, so it is
		// rebuilt when a read reaches past its capacity: with capacity 100, a read of 20 bytes at
		// 90 forces a remap. A read-only map covers the whole file and is made once.
		if (parent_.mmap() && file_!=null && (buf_==null || (write_ && off+size>buf_.capacity()))) {
			if (write_) { len = wpos_; }
			else {
				try { len = (int)file_.length(); }
				catch (Exception e3)	{ err = Err.EF_LENGTH; len = -1; }
			}
			if (len>=0) {
				try {
					buf_ = file_.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, len);
				} catch (Exception e1)	{ buf_ = null; err = Err.EF_MMAP4RD; }
			}
		}
		
		// With a mapping present, reads go through it; an off or size outside its capacity is a
		// short read.
		if (buf_!=null) {
			try {
				buf_.position(off);
				buf_.get(dst, offset, size);
				len = size;
			} catch (Exception e2)	{ err = Err.EF_READ; }
		} else if (file_!=null && err==0) {
			try {
				file_.seek(off);
			} catch (Exception e)		{ err = Err.EF_SEEK4RD; }
			if (err==0) {
				try {
					len = file_.read(dst, offset, size);
				} catch (Exception e)	{ err = Err.EF_READ; }
			}
		}
		lock_.writeLock().unlock();
		return len!=size ? (err!=0 ? err : Err.EF_READ) : 0;
	}

	public int	openForWrite()	{
		int ret = 0;
		
		// lock
		lock_.writeLock().lock();

		// Nothing happens when the file is already open for writing; a read-only handle is dropped
		// together with its mapping and reopened read-write.
		if (file_!=null && write_==false) {
			try	{ file_.close(); } catch (Exception e) { ret = Err.EF_CLOSE; }
			file_ = null;
			buf_ = null;
			exists_ = false;
			write_ = false;
			wpos_ = 0;		
		}
		
		if (file_==null) {
			ret = 0;
			try	{ file_ = new RandomAccessFile(name_, "rw"); }
			catch (Exception e)	{
				ret = Err.EF_OPEN4WT;
				file_ = null;
			}
			if (file_!=null) {
				try	{ wpos_ = (int)file_.length(); }
				catch (Exception e)	{ ret = Err.EF_LENGTH; wpos_ = -1;}			
			}
			// exists_ and write_ become true only if both the open and the length query succeeded.
			write_ = exists_ = (ret==0);
		}
		lock_.writeLock().unlock();
		return ret;
	}
	public int	writeData(byte[] data, int offset, int len) {
		int off = 0;
		int ret = 0;

		// lock
		lock_.writeLock().lock();

		// The lock is reentrant, so openForWrite can take it again from this thread.
		if (file_==null || write_==false) { ret = openForWrite(); }
		// The bound is strict: with maxFileSize 1000, wpos_ 900 and len 100, 1000 is not below
		// 1000, so EF_FULL tells the caller to move on to the next file.
		if (wpos_+len < parent_.maxFileSize()) {
			if (file_!=null) {
				try	{ file_.seek(wpos_); } catch (Exception e)	{ ret = Err.EF_SEEK4WT; }
				if (ret==0) {
					try {
						file_.write(data, offset, len);
					} catch (Exception e)	{ ret = Err.EF_WRITE; }
				}
				if (ret==0) { off = wpos_; wpos_ += len; }
			}
		} else { ret = Err.EF_FULL; }

		lock_.writeLock().unlock();
		// A non-negative result is the offset where the data starts, which is 0 for a fresh file;
		// errors are negative Err codes.
		return ret==0 ? off : ret;		
	}

	public String	getName()	{ return name_; }
}
