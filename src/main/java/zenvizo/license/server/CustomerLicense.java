package zenvizo.license.server;

/**
 * A licence that a LicensePool hands out to one client.
 */
public class CustomerLicense {
	long validity;
	String id;
	String user;
	long date;
	long lastUse;

	public void setValidity(long v) {
		validity = v;
	}

	public void setId(String s) {
		id = s;
	}

	public void setUser(String s) {
		user = s;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long d) {
		date = d;
	}

	public void setLastUse(long l) {
		lastUse = l;
	}
}
