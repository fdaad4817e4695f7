/*
 * Allows one background defragmentation run at a time, using status. startDefrag launches a new
 * thread on this object only from INIT. stopDefrag only clears runFlag and leaves the running
 * subclass to notice it and set status back to INIT. ifs must be set before starting, because the
 * run reads it.
 */
package talsaria.lxt20.bus.policy;

import talsaria.lxt20.persist.IndexedFiles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDefragmenterPolicy implements IDefragmenterPolicy {
	private static final Logger logger = LoggerFactory
			.getLogger(AbstractDefragmenterPolicy.class);

	protected volatile boolean runFlag = false;
	protected volatile int status = INIT;
	public static final int INIT = 0;
	public static final int START = 1;

	private IndexedFiles ifs = null;

	public void startDefrag() {
		if (getStatus() == INIT) {
			Thread thread = new Thread(this);
			// Both values are set before start, so the new thread sees runFlag true.
			runFlag = true;
			status = START;
			thread.start();
			if (logger.isInfoEnabled()) {
				logger.info("启动碎片整理！");
			}
		}
	}

	public void stopDefrag() {
		if (getStatus() == START) {
			runFlag = false;
			if (logger.isInfoEnabled()) {
				logger.info("正在停止碎片整理！");
			}
		}
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param ifs
	 *            the ifs to set
	 */
	public void setIfs(IndexedFiles ifs) {
		this.ifs = ifs;
	}

	/**
	 * @return the ifs
	 */
	public IndexedFiles getIfs() {
		return ifs;
	}

}
