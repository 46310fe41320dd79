package zenvizo.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A pool of session objects. getSession hands one out, setAvailable takes it back, and a
 * LeaseManager drops the ones left available past their lease.
 */
public abstract class AbstractPool {
	/**
	 * The most objects the pool holds; unlimited until set.
	 */
	protected int maximum = Integer.MAX_VALUE;
	/**
	 * Every object of the pool, mapped to itself.
	 */
	protected HashMap all = new HashMap();
	/**
	 * The objects not in use, mapped to themselves.
	 */
	protected HashMap available = new HashMap();
	/**
	 * For each object: its own lease (0 for the pool's) and when it was last made available.
	 */
	HashMap leases = new HashMap();
	String key;
	int lease;
	int sessions;

	/**
	 * A string that finds the object printing as it in a map.
	 */
	public static class ContainerString {
		String string;

		public ContainerString(String s) {
			string = s;
		}

		public int hashCode() {
			return string.hashCode();
		}

		public boolean equals(Object o) {
			return o != null && string.equals(o.toString());
		}
	}

	public abstract Object matchSession(Object[] args) throws Exception;

	public abstract Object startSession(String id, Object[] args) throws Exception;

	public abstract long getInstanceTimeout(Object[] args);

	public abstract void destroy(Object o);

	public void setKey(String k) {
		key = k;
	}

	public void setLease(int ms) {
		lease = ms;
	}

	public void setLeaseManager(LeaseManager lm) {
		lm.add(this);
	}

	/**
	 * Hands out a matching available object, or a new one while the pool is not full; null,
	 * and nothing kept, when startSession makes none.
	 *
	 * @exception Exception the pool is full or the object can't be started
	 */
	public synchronized Object getSession(Object[] args) throws Exception {
		Object o = matchSession(args);
		if (o != null) {
			available.remove(o);
			return o;
		}
		if (all.size() >= maximum) {
			throw new Exception("no-more-license");
		}
		o = startSession(key + "." + (++sessions), args);
		if (o != null) {
			all.put(o, o);
			leases.put(o, new long[] { Math.max(getInstanceTimeout(args), 0), 0 });
		}
		return o;
	}

	public synchronized void setAvailable(Object o) {
		if (o == null) {
			return;
		}
		available.put(o, o);
		long[] l = (long[]) leases.get(o);
		if (l != null) {
			l[1] = System.currentTimeMillis();
		}
	}

	public synchronized Object getFirstAvailable() {
		Iterator i = available.keySet().iterator();
		return i.hasNext() ? i.next() : null;
	}

	public synchronized void remove(Object k) {
		Object o = all.remove(k);
		available.remove(k);
		leases.remove(o);
	}

	public synchronized int getUsedCount() {
		return all.size() - available.size();
	}

	public synchronized int getReadyCount() {
		return available.size();
	}

	/**
	 * Drops and destroys the objects that stayed available past their lease.
	 */
	void expire() {
		ArrayList expired = new ArrayList();
		synchronized (this) {
			long now = System.currentTimeMillis();
			for (Iterator i = available.keySet().iterator(); i.hasNext();) {
				Object o = i.next();
				long[] l = (long[]) leases.get(o);
				long ms = l[0] > 0 ? l[0] : lease;
				if (ms > 0 && now - l[1] > ms) {
					expired.add(o);
				}
			}
			for (int i = 0; i < expired.size(); i++) {
				remove(expired.get(i));
			}
		}
		for (int i = 0; i < expired.size(); i++) {
			destroy(expired.get(i));
		}
	}
}
