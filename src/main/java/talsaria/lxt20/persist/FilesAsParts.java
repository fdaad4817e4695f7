/*
 * Splits storage into maxPart independent file sequences, one FilesAsOnePart per part, each with
 * its own current file and lock, and routes every call by the address's part number. File names
 * carry both a three-digit part and a seven-digit file number. A single directory scan here
 * replaces the per-part patrols.
 */
package talsaria.lxt20.persist;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilesAsParts implements Files {
	static class FilesAsPartedOne extends FilesAsOnePart {
		public FilesAsPartedOne(IndexedFiles p, int idx) {
			super(p); idx_ = idx;
		}
		int idx_ = 0;
		/**
		 * For example, part 3 and file 12 under /d/q give /d/q_003_0000012.dat.
		 */
		String fileName(int fno) { return String.format("%s_%03d_%07d.dat", parent_.path(), idx_, fno); }
		// 由外层FilesAsParts统一巡检
		public void patrolDataFiles() { return; }
		public void statis(Map<Integer, Integer> res) { 
			// Keys pack the part into the bits from 16 upward so that parts don't collide: part 2
			// and file 5 give 131077.
			int tmp = idx_<<16;
			lock_.readLock().lock();
		    for (Integer fno : container_.keySet()) { 
		    	res.put(fno | tmp, container_.get(fno).getRC());
		    }
			lock_.readLock().unlock();
		}
	}

	public FilesAsPartedOne[] pfiles_ = null;
	IndexedFiles	parent_ = null;

	public FilesAsParts(IndexedFiles parent) {
		parent_ = parent;
		pfiles_ = new FilesAsPartedOne[parent_.maxPart()];
		for (int i=0; i<parent_.maxPart(); ++i) {
			pfiles_[i] = new FilesAsPartedOne(parent_, i);
		}
	}
	public void patrolDataFiles() {
		File org = new File(parent_.path());
		String d = org.getParent();
		String n = org.getName();
		File dir = new File(d);
		File[] files = dir.listFiles();
		if (files==null || files.length==0) { return; }
		// Newest modification time seen per part, used to choose each part's current file.
		long[] lastModified = new long[parent_.maxPart()];
		Address addr = new Address();
		Pattern pa = Pattern.compile(String.format("^%s_(\\d{3})_(\\d{7})\\.dat", n));
        Matcher m = null;
		for (int i=0; i<files.length; ++i) {
			File f = files[i];
			m = pa.matcher(f.getName());
			if (m==null || m.find()==false) { continue; }
			
			addr.part(Integer.parseInt(m.group(1)));
			addr.fno(Integer.parseInt(m.group(2)));
			// As with a single sequence, files without a positive reference count are deleted, so
			// counts must be rebuilt first.
			if (getRC(addr)<=0) {
				f.delete();
			} else if (f.lastModified()>lastModified[addr.part()]) {
				lastModified[addr.part()] = f.lastModified();
				pfiles_[addr.part()].cfno(addr.fno());
			}
		}		
	}
	public int close() {
		for (int i=0; i<parent_.maxPart(); ++i) {
			pfiles_[i].close();
		}
		// Always 0; the per-part close results are not collected.
		return 0;
	}
	
	public int incrRC(AddressInFiles addr) {
		// The part is masked with Address.MASK_PART before it indexes pfiles_.
		return pfiles_[addr.part() & Address.MASK_PART].incrRC(addr);
	}
	public int decrRC(AddressInFiles addr) {
		return pfiles_[addr.part() & Address.MASK_PART].decrRC(addr);
	}
	public int getRC(AddressInFiles addr) {
		return pfiles_[addr.part() & Address.MASK_PART].getRC(addr);
	}
	public int readData(AddressInFiles addr, byte[] data, int offset, int length) {
		if (length<addr.size()) { return Err.EFM_NOENOUGH; } 
		return pfiles_[addr.part()].readData(addr, data, offset, length);
	}
	public int writeData(AddressInFiles addr, byte[] data, int offset, int length) {
		return pfiles_[addr.part()].writeData(addr, data, offset, length);
	}
	/**
	 * No single current file exists across parts, so this reports 0 and ignores sets; per-part
	 * numbers are set through pfiles_.
	 */
	public int cfno()		{ return 0; }
	public void cfno(int fno)	{ }
	public void statis(Map<Integer, Integer> res) {
		for (FilesAsPartedOne pfs : pfiles_) {
			pfs.statis(res);
		}
	}
	public void view(List<Map<String, String>> list) {
		for (FilesAsPartedOne pfs : pfiles_) {
			pfs.view(list);
		}
	}
}
