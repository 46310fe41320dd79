package zenvizo.license.server;

import java.util.Date;

import zenvizo.license.LicenseException;
import zenvizo.manager.AbstractPool;

/**
 ** License pool controle license for a given set of application
 **/
public class LicensePool extends AbstractPool {


	long validity;
	boolean debug=false;
	
	/**
	 ** Create a pool for a license.
	 ** @param max Maximum number of concurrent sessions
	 ** @param v Validity limit of the license
	 **/
	public LicensePool(int max,long v) {
		maximum = max;
		validity = v;
	}

	public int getMaximum() { return maximum; }
	public void setMaximum(int max) { maximum=max; }

	public long getValidity() { return validity; }
	public void setValidity(long v) { validity=v; }

	public synchronized Object matchSession(Object args[]) throws Exception {
		if(debug) System.err.println("LicensePool.matchSession "+hashCode());
		return getFirstAvailable();
	}


	/**
	 ** Start a session, create an object
	 ** @param id Session id
	 ** @return Newly created object
	 ** @exception Exception Object can's be started
	 **/
	public synchronized Object startSession(String id,Object args[]) throws Exception {
		if(debug) System.err.println("LicensePool.startSession("+id+") "+hashCode());
		long t = System.currentTimeMillis();
		if(t>validity) throw new LicenseException("License expired ("+new Date(validity).toString()+")");
		CustomerLicense cl = new CustomerLicense();
		cl.setValidity(validity);
		return cl;
	}

	/**
	 ** Return the instance timeout for a managed object.
	 ** @param args Arguments, the first one being the timeout
	 ** @return Instance timeout.
	 **/
	public long getInstanceTimeout(Object args[]) {
		if(debug) System.err.println("LicensePool.getInstanceTimeout = "+((Long)args[0]).longValue()+" "+hashCode());
		return ((Long)args[0]).longValue();
	}


	public void destroy(Object o) {
		if(debug) System.err.println("LicensePool.destroy "+hashCode());
	}

}
