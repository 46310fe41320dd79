/*
 * Implements LicenseClient against the in-process ServletLicenseManager instead of a remote
 * server. request() finds the pool for the category and type in the manager's licenseList, takes a
 * CustomerLicense from it, stamps it with id, user and date, and returns an encrypted string
 * naming category, type, host and time. free() returns that license to the same pool when given no
 * OID or the last one returned, and finalize calls free(null). All encryption uses the manager's
 * seed.
 */
package zenvizo.license.servlet;

import java.rmi.NotBoundException;
import java.util.HashMap;

import zenvizo.license.LicenseException;
import zenvizo.license.client.LicenseClient;
import zenvizo.license.server.CustomerLicense;
import zenvizo.license.server.LicensePool;
import zenvizo.util.Cipher;

public class ServletLicenseClient implements LicenseClient {
  
  ServletLicenseManager manager;
  String category;
  String type;
  String clearType;
  static final Object lock = new Object();
  /**
   * Static, so each constructor overwrites it and every instance reports the most recently given
   * host.
   */
  static String clientHost;
  volatile int sequence;
  String lastRequest=null;
  String catName;
  String typeName;
  int timeout;
  CustomerLicense lic;
  long date;
  boolean debug=false;

  /** Constructor
   * @param h is the IP address of the caller
   */
  public ServletLicenseClient(ServletLicenseManager mgr, String cat, String t, int to, String h, boolean dbg) {
    debug=dbg;
    if (debug) System.err.println("ServletLicenseClient("+cat+","+t+","+to+")");
    manager=mgr;
    timeout=to;
    catName=cat;
    typeName=t;
    clientHost=h;

    StringBuffer sb=new StringBuffer();
		// Example: cat "sales", t "std" gives clearType "SALES.STD", category crypt("JBPSALES")
		// and type crypt("STD"); a null cat gives "STD" and crypt("JBP"), while t must not be
		// null.
		if (cat!=null) {cat=cat.toUpperCase(); sb.append(cat).append('.');}
		t=t.toUpperCase(); sb.append(t); clearType=sb.toString();
		if (cat==null) cat=""; 
		cat="JBP"+cat;
    category=crypt(cat);
    type=crypt(t);
  }
  
  /**
   * Nothing to connect to, since the manager is in the same process.
   */
  public void connect() throws NotBoundException {
  }

  public String request(int to) throws LicenseException {
    if (debug) System.err.println("ServletLicenseClient.request("+to+")");
    date=System.currentTimeMillis();
    try {
      // The lookup uses catName and typeName in their original case, not the uppercased forms; a
      // missing category or type gives no-license.
      HashMap h = (HashMap) manager.licenseList.get(catName);
      if (h==null) { throw new LicenseException("no-license"); }
      LicensePool pool = (LicensePool) h.get(typeName);
      if (pool==null) { throw new LicenseException("no-license"); }
      Object[] param = new Object[]{ new Long(to) };
      lic = (CustomerLicense) pool.getSession(param);
      lic.setId(catName+"."+typeName);
      lic.setUser(clientHost);
      lic.setDate(date);
      String s=catName+","+typeName+":";
      if (manager.useLocalHostIPAddr) {
        s += "127.0.0.1:"+date;
      } else {
        s += clientHost+":"+date;
      }
      lastRequest = crypt(s);
      if (debug) manager.log("info-license.server got "+clientHost+" ("+catName+","+typeName+") : "+lastRequest);
    } catch (LicenseException x) { throw x; }
    catch (Exception x) {
      x.printStackTrace();
      throw new LicenseException("license-server-error"); 
    }
    return lastRequest;
  }

  public void free(String oid) {
    if (debug) {
      System.err.println("ServletLicenseClient("+this+").free: lic="+lic);
      System.err.println("\t        oid="+oid);
      System.err.println("\tlastRequest="+lastRequest);
    }
    if (lic==null) return;
    // free only 1 OID
    if (oid==null || oid.equals(lastRequest)) {
      lic.setLastUse(lic.getDate());
      HashMap h = (HashMap) manager.licenseList.get(catName);
      if (h!=null) { 
        LicensePool pool = (LicensePool) h.get(typeName);
        if (pool!=null) {
          pool.setAvailable(lic); 
          lic=null;
        }
      }
    }
  }

  protected void finalize() throws Throwable {
    if (debug) System.err.println("ServletLicenseClient.finalize");
    free(null);
  }

  public String getType() {
    return clearType;
  }

  private String crypt(String s) {
    return Cipher.crypt(manager.seed,s);
  }

  public String getLastRequest() {
    return lastRequest;
  }

  public String toString() {
    return lastRequest;
  }
  /**
   * Equality and hash both use lastRequest, so a client compares equal to its own OID string.
   */
  public boolean equals(Object o) {
    return o.equals(lastRequest);
  }
  public int hashCode() {
    return lastRequest.hashCode();
  }

}
