/*
 * Serves one client's licence over RMI. getLicense decrypts the category and the type with the
 * caller's host address as seed, and answers the two management types at once. Otherwise it takes
 * a CustomerLicense from the matching LicensePool and returns an oid. The object keeps the pool,
 * the licence and freeOid, so that freeLicense on the same object can hand the licence back.
 * freeLicense then unexports the object whether or not the oid matched.
 */
package zenvizo.license.server;

import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.util.Iterator;
import java.util.Map;

import zenvizo.license.LicenseException;
import zenvizo.license.client.LicenseMaker;
import zenvizo.server.jrmp.JRMI;
import zenvizo.util.Cipher;
import zenvizo.util.HexaBytes;

/**
 * Grants one licence of the server's pools to an RMI client, and frees it.
 */
class LicenseMakerImpl implements LicenseMaker {
	LicenseManager licenseManager;
	LicensePool pool;
	CustomerLicense license;
	/**
	 * The oid that the client sends to free the licence.
	 */
	String freeOid;

	LicenseMakerImpl(LicenseManager lm) {
		licenseManager = lm;
	}

	public String getLicense(String client, String type, int to, long localStartTime) throws RemoteException, LicenseException {
		String clientHost;
		try {
			// The client's host is both the cipher seed and the licence's user, so a text crypted
			// for another address decrypts to other text and fails the prefix check.
			clientHost = RemoteServer.getClientHost();
		} catch (ServerNotActiveException e) {
			throw new LicenseException("license-server-error");
		}
		String category = Cipher.decrypt(clientHost, client);
		if (!category.startsWith("JBP")) {
			throw new LicenseException("fake-license");
		}
		// The category is what follows the three-character prefix: decrypted "JBPCAT" gives "CAT".
		category = category.substring(3);
		type = Cipher.decrypt(clientHost, type);
		if ("_mgmt_license_".equalsIgnoreCase(type)) {
			return getInfo();
		}
		if ("_customerId_".equalsIgnoreCase(type)) {
			try {
				return licenseManager.getLicenseServerConfig().getCustomerId();
			} catch (Exception e) {
				throw new LicenseException("license-server-error");
			}
		}
		// licenseList maps a category to a map of type to LicensePool; an unknown category and an
		// unknown type both end as no-license.
		Map h = (Map) licenseManager.licenseList.get(category);
		LicensePool lp = h == null ? null : (LicensePool) h.get(type);
		if (lp == null) {
			throw new LicenseException("no-license");
		}
		try {
			// The timeout travels in args, and any refusal of the pool, such as no-more-license,
			// reaches the client as a LicenseException with the same message.
			license = (CustomerLicense) lp.getSession(new Object[] { new Long(to) });
		} catch (Exception e) {
			throw new LicenseException(e.getMessage());
		}
		pool = lp;
		license.setId(category + "." + type);
		license.setUser(clientHost);
		license.setDate(System.currentTimeMillis());
		// The client gets MD5 of its host plus its start time, and freeing needs MD5 of that oid
		// plus the same start time, which freeOid keeps.
		String oid = HexaBytes.MD5Digest(clientHost + localStartTime);
		freeOid = HexaBytes.MD5Digest(oid + localStartTime);
		return oid;
	}

	public void freeLicense(String oid) throws RemoteException {
		// license is null before a grant and after a free, so a repeated call or a wrong oid frees
		// nothing.
		if (license != null && freeOid.equals(oid)) {
			license.setLastUse(license.getDate());
			pool.setAvailable(license);
			license = null;
		}
		JRMI.unexportObject(this, true);
	}

	/**
	 * The management info: the host address, a tab, then for each category "cat=" and its names
	 * joined by '^' as name:used-ready-max-validity, the categories joined by '|'.
	 */
	String getInfo() {
		StringBuffer sb = new StringBuffer(licenseManager.hostAddress).append('\t');
		int start = sb.length();
		for (Iterator i = licenseManager.licenseList.keySet().iterator(); i.hasNext();) {
			String category = (String) i.next();
			Map names = (Map) licenseManager.licenseList.get(category);
			if (names.isEmpty()) {
				continue;
			}
			// A '|' goes in only once text follows the tab, so categories are joined without a
			// leading bar; empty categories add nothing.
			if (sb.length() > start) {
				sb.append('|');
			}
			sb.append(category).append('=');
			for (Iterator j = names.keySet().iterator(); j.hasNext();) {
				String name = (String) j.next();
				LicensePool lp = (LicensePool) names.get(name);
				sb.append(name).append(':').append(lp.getUsedCount()).append('-').append(lp.getReadyCount());
				sb.append('-').append(lp.getMaximum()).append('-').append(lp.getValidity());
				if (j.hasNext()) {
					sb.append('^');
				}
			}
		}
		return sb.toString();
	}
}
