/*
 * Walks the store from its first record, passing each key and value to moveData, until the cursor
 * runs out or runFlag goes false. It then disables the cursor, resets status to INIT so
 * startDefrag can launch again, and logs the elapsed milliseconds.
 */
package talsaria.lxt20.bus.policy;

import kyotocabinet.Cursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefragmenterPolicyImpl extends AbstractDefragmenterPolicy
		implements Runnable {

	private static final Logger logger = LoggerFactory
			.getLogger(DefragmenterPolicyImpl.class);

	public void run() {
		if (logger.isInfoEnabled()) {
			logger.info("开始整理碎片！");
		}
		Cursor cur = getIfs().cursor();
		cur.jump();
		long begin = System.currentTimeMillis();
		byte[][] b = null;
		while ((b = cur.get(true)) != null) {
			if (runFlag) {
				getIfs().moveData(b[0], b[1]);
			} else {
				if (logger.isInfoEnabled()) {
					logger.info("碎片整理被中断！");
				}
				break;
			}
		}
		cur.disable();
		status = INIT;
		if (logger.isInfoEnabled()) {
			logger.info("碎片整理完毕！用时：" + (System.currentTimeMillis() - begin));
		}
	}

}
