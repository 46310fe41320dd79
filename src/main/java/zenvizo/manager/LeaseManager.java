package zenvizo.manager;

import java.util.ArrayList;

/**
 * A daemon thread that regularly has each pool registered with it drop the objects left
 * available past their lease.
 */
public class LeaseManager extends Thread {
	static final int PERIOD = 500;
	ArrayList pools = new ArrayList();

	public LeaseManager() {
		super("LeaseManager");
		setDaemon(true);
	}

	synchronized void add(AbstractPool pool) {
		pools.add(pool);
	}

	public void run() {
		while (true) {
			try {
				sleep(PERIOD);
			} catch (InterruptedException e) {
				return;
			}
			Object[] list;
			synchronized (this) {
				list = pools.toArray();
			}
			for (int i = 0; i < list.length; i++) {
				((AbstractPool) list[i]).expire();
			}
		}
	}
}
