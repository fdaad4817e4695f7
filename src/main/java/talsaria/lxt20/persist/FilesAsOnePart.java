/*
 * Spreads records over a numbered sequence of data files, appending to the current file until it
 * is full and then moving to the next number, which wraps back to 1 before maxFno. Each DataFile
 * carries a reference count, and a file whose count drops to zero is deleted unless it is still
 * the current write target. The lock guards the number-to-file map and the current number, while
 * each DataFile locks its own I/O. On startup, reference counts must be rebuilt with incrRC before
 * patrolDataFiles runs, because patrol deletes every file without a positive count.
 */
package talsaria.lxt20.persist;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilesAsOnePart implements Files {
	public Hashtable<Integer, DataFile>	container_ = new Hashtable<Integer, DataFile>(256);
	ReadWriteLock	lock_ = new ReentrantReadWriteLock();
	/**
	 * Current file number for appends; numbers run from 1 to maxFno-1.
	 */
	int cfno_ = 1;
	IndexedFiles	parent_ = null;

	public FilesAsOnePart(IndexedFiles p)					{ parent_ = p; }
    
	public int close() {
		int ret = 0;
		lock_.readLock().lock();
		// Only the close result of the last file visited is returned.
		for (DataFile f : container_.values()) { ret = f.close(); }
		lock_.readLock().unlock();
		
		lock_.writeLock().lock();
		container_.clear();
		cfno_ = 1;
		lock_.writeLock().unlock();
		
		return ret;
	}
	/**
	 * For example, path /d/q and fno 12 give /d/q_0000012.dat.
	 */
	String fileName(int fno) { return String.format("%s_%07d.dat", parent_.path(), fno); }
	/**
	 * With create false this is a plain lookup that may return null. With create true the check
	 * and the insert happen under the write lock, so two threads get the same DataFile.
	 */
	DataFile getDataFile(int fno, boolean create) {
		DataFile df = null;
		if (create==false) {
			lock_.readLock().lock();
			df = container_.get(fno);
			lock_.readLock().unlock();
		} else {
			lock_.writeLock().lock();
			df = container_.get(fno);
			if (df==null) { 
				df = new DataFile(parent_, fileName(fno));
				container_.put(fno, df);
			}
			lock_.writeLock().unlock();
		}
		return df;
	}
	public int cfno() { return cfno_; }
	public void cfno(int fno) {
		lock_.writeLock().lock();
		cfno_ = fno;
		lock_.writeLock().unlock();
	}
	public int getRC(AddressInFiles addr) {
		DataFile df = getDataFile(addr.fno(), false);
		return df==null ? -1 : df.getRC();
	}
	public int incrRC(AddressInFiles addr)	{
		return getDataFile(addr.fno(), true).incrRC();
	}
	public int decrRC(AddressInFiles addr) {
		int ret = 0;
		DataFile df = null;
		lock_.writeLock().lock();
		df = container_.get(addr.fno());
		if (df!=null) {
			ret = df.decrRC();
			// The current write file is kept even at a count of zero so that appends can continue
			// into it.
			if (ret==0 && cfno_!=addr.fno()) { 
				df.delFile();
				container_.remove(addr.fno());
			}
		}
		lock_.writeLock().unlock();
		// -1 means no file is registered under that number.
		return df==null ? -1 : ret;
	}
	public int	readData(AddressInFiles addr, byte[] dst, int offset, int length) {
		if (length<addr.size()) {
			return Err.EFM_NOENOUGH;
		}
		DataFile df = getDataFile(addr.fno(), false);
		if (df==null) { return Err.EFS_NULLDF; }
		return df.readData(addr.offset(), dst, offset, addr.size());
	}
	public int	writeData(AddressInFiles addr, byte[] data, int offset, int length) {
		int fno = 0;
		int off = -1;
		int err = 0;
		DataFile df = null;
		fno = cfno_;
		int i = 0;
		// At most maxFno attempts are made, and each EF_FULL moves on to the next file number.
		for (i=0; i<parent_.maxFno(); ++i) {
			df = getDataFile(fno, true);
			if (df==null) { err = Err.EFS_NULLDF; break; }

			off = df.writeData(data, offset, length);
			if (off==Err.EF_FULL) {
				// lock
				lock_.writeLock().lock();
				if (fno==cfno_) { // 尚未被其他线程修改
					// With maxFno 10, a full file 9 makes cfno_ 1 and frees file 8 if it is
					// unreferenced; a full file 1 makes cfno_ 2 and checks file 9.
					cfno_ = cfno_ + 1;
					if (cfno_>=parent_.maxFno()) { cfno_= 1; }
					int prev = fno-1;
					if (prev<1) { prev = parent_.maxFno()-1; }
					DataFile tmp = container_.get(prev);
					if (tmp!=null && tmp.getRC()==0) {
						tmp.delFile();
						container_.remove(prev);
					}
				}
				// Another thread may already have advanced cfno_, so the retry follows its value
				// instead of stepping again.
				fno = cfno_;
				// unlock
				lock_.writeLock().unlock();
			} else if (off<0) {
				err = off;
			} else {
				// On success the caller's address is filled in with the file number, offset and
				// length.
				addr.fno(fno);
				addr.offset(off);
				addr.size(length);
			}
			if (off!=Err.EF_FULL) { break; }
		}
		// Reached only when every attempt found a full file.
		if (i==parent_.maxFno()) { err = Err.EFS_NOVACANCY; }
		return err;
	}
	public void patrolDataFiles() {
		File org = new File(parent_.path());
		String d = org.getParent();
		String n = org.getName();
		File dir = new File(d);
		File[] files = dir.listFiles();
		if (files==null || files.length==0) { return; }
		long lastModified = 0;
		File f = null;
		Address addr = new Address();
		// Matches the base name followed by _ and a seven-digit file number.
		Pattern pa = Pattern.compile(String.format("^%s_(\\d{7})\\.dat", n));
        Matcher m = null;
		for (int i=0; i<files.length; ++i) {
			f = files[i];
			m = pa.matcher(f.getName());
			if (m==null || m.find()==false) { continue; }
			
			addr.fno(Integer.parseInt(m.group(1)));
			// getRC is -1 for unregistered files, so files no record refers to are deleted. Among
			// the remaining files, the most recently modified becomes the write target.
			if (getRC(addr)<=0) {
				f.delete();
			} else if (f.lastModified()>lastModified) {
				lastModified = f.lastModified();
				cfno_ = addr.fno();
			}
		}
	}
	public void statis(Map<Integer, Integer> res) {
		lock_.readLock().lock();
	    for (Integer fno : container_.keySet()) {
	    	// Results are keyed by file number.
	    	res.put(fno, container_.get(fno).getRC());
	    }
		lock_.readLock().unlock();
	}
	public void view(List<Map<String, String>> list) {
		lock_.readLock().lock();
	    for (Integer fno : container_.keySet()) {
	    	Map<String, String> _map = new HashMap<String, String>();
	    	// The name is cut after the last '/'.
	    	_map.put("name",container_.get(fno).getName().substring(container_.get(fno).getName().lastIndexOf("/")+1));
	    	_map.put("fno", String.valueOf(fno));
	    	_map.put("count", String.valueOf(container_.get(fno).getRC()));
	    	list.add(_map);
	    }
		lock_.readLock().unlock();
	}
}
