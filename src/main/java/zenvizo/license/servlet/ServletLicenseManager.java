package zenvizo.license.servlet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zenvizo.license.License;
import zenvizo.license.server.LicensePool;
import zenvizo.util.Cipher;
import zenvizo.util.StringParser;

public class ServletLicenseManager {

  /**
   * Built eagerly when the class loads, so jbmgr is read exactly once.
   */
  static private final ServletLicenseManager instance = new ServletLicenseManager();
  boolean debug=false;
  HashMap licenseList=new HashMap();
  HashMap saved=new HashMap();
  HashMap licMax=new HashMap();
  String seed="";
  boolean useLocalHostIPAddr = false;
  String licenseString;
  boolean enable=false;
  SimpleDateFormat sdf = new SimpleDateFormat ("yyyy/MM/dd");

  /**
   * Single instance, obtained through getInstance()
   */
  ServletLicenseManager() {
    try { 
      licenseString=System.getProperty("jbmgr");
      System.err.println("JBLS: getProperty jbmgr="+licenseString);
    } catch (Throwable t) { t.printStackTrace(); }
    if (licenseString!=null) loadSavedTable();
    if (debug) System.err.println("licenseString=["+licenseString+"]");
  }

  static ServletLicenseManager getInstance() {
    return instance;
  }

  void setSeed(String s) {
    seed = s;
  }
  /**
   * Invalid or malformed licenses are skipped; exceptions are printed, not thrown.
   */
  void addLicense(String s) {
    try {
      License l = readLicense(s);
      if (l==null) return;
      HashMap h;
      if ((h=(HashMap) licenseList.get(l.getType())) == null) {
        h = new HashMap();
        licenseList.put(l.getType(),h);
      }
      // The declared maximum is recorded even when the pool starts smaller.
      licMax.put(l.getType()+","+l.getName(),new Integer(l.getMaxConcurentSession()));
      int used = 0;
      Map m; int[] t;
      // A saved entry is {used, declared max, pool max}. Example: saved {2,5,5} and a new max of 8
      // give used 2+(8-5)=5, so the pool opens with 3; with a new max of 5 it opens with 5-2=3.
      if ((m=(Map)saved.get(l.getType()))!=null && (t=(int[])m.get(l.getName()))!=null) {
        used = t[0];
        if (t[2] < l.getMaxConcurentSession()) used += l.getMaxConcurentSession() - t[2];
      }
      LicensePool pool=new LicensePool(l.getMaxConcurentSession()-used, l.getValidity());
      pool.setKey(l.getName());
      h.put(l.getName(),pool);
      if (debug) System.err.println("ServletLicenseManager: add license "+l.getType()+","+l.toString()+" (used="+used+")");
    } catch (Exception e) { e.printStackTrace(); }
  }
  /**
   * Returns true once a valid license is applied; validity and maximum are only ever raised, never
   * lowered.
   */
  boolean updLicense(String s) {
    try {
      License l = readLicense(s);
      if (l==null) return false;
      HashMap h;
      if ((h=(HashMap) licenseList.get(l.getType())) == null) {
        h = new HashMap();
        licenseList.put(l.getType(),h);
      }
      LicensePool pool=(LicensePool) h.get(l.getName());
      if (pool==null) {
        pool=new LicensePool(l.getMaxConcurentSession(), l.getValidity());
        pool.setKey(l.getName());
        h.put(l.getName(),pool);
        licMax.put(l.getType()+","+l.getName(),new Integer(l.getMaxConcurentSession()));
        if (debug) System.err.println("ServletLicenseManager: add license "+l.getType()+","+l.toString());
      } else {
        if (debug) System.err.print("ServletLicenseManager: change license "+l.getType()+","+l.getName()+" ("+pool.getMaximum()+"-"+sdf.format(new Date(pool.getValidity()))+")");
        if (pool.getValidity() < l.getValidity()) pool.setValidity(l.getValidity());
        // An existing pool always has a licMax entry, because both are stored together. Example:
        // licMax 5, pool max 3 and a new max of 8 give pool max 6 and licMax 8, keeping sessions
        // already deducted.
        int max=((Integer) licMax.get(l.getType()+","+l.getName())).intValue();
        if (max < l.getMaxConcurentSession()) {
          pool.setMaximum(pool.getMaximum() + (l.getMaxConcurentSession()-max));
          licMax.put(l.getType()+","+l.getName(),new Integer(l.getMaxConcurentSession()));
        }
        if (debug) System.err.println(" to ("+pool.getMaximum()+"-"+sdf.format(new Date(pool.getValidity()))+")");
      }
      return true;
    } catch (Exception e) { e.printStackTrace(); } 
    return false;
  }

  /**
   * Reads up to five colon-separated fields; missing ones stay unset, and a non-numeric max throws
   * to the caller's catch.
   */
  private License readLicense(String s) throws Exception {
    License l = new License();
    int j=0;
    StringParser sp = new StringParser(s,':');
    while (j<5 && sp.hasMoreTokens()) {
      s = sp.nextToken();
      switch(j) {
        case 0: l.setType(s); break;
        case 1: l.setName(s); break;
        case 2: l.setMaxConcurentSession(Integer.parseInt(s)); break;
        case 3: l.setDate(s); break;
        case 4: l.setCipher(s); break;
      }
      j++;
    }
    if (!validateLicense(l)) return null;
    return l;
  } 
  private boolean validateLicense(License l) {
    int i = computeLicense(l,seed);
    if (i!=5) {
      i = computeLicense(l,"127.0.0.1");
      if (i!=5) {
        log("error-license.server-INIT "+l.toString()+": Invalid License");
        return false;
      } else {
        seed = "127.0.0.1";
        useLocalHostIPAddr=true;
      }
    }
    // A license is accepted only when start time < now <= validity.
    if (System.currentTimeMillis() > l.getValidity()) {
      log("error-license.server-INIT "+l.toString()+": License expired");
      return false;
    }
    if (System.currentTimeMillis() <= l.getStartTime()) {
      log("error-license.server-INIT "+l.toString()+": Future License ?");
      return false;
    }
    return true;
  }

  /**
   * The decrypted text is max:validity:name:type:start with numbers in hex, e.g. "a" gives max 10.
   * The method returns the number of fields read, or -1 on any exception, and fields are written
   * into l as they parse.
   */
  private int computeLicense(License l, String aseed) {
    String s=null;
    try {
      s = Cipher.decrypt(aseed,l.getCipher());
      StringParser sp = new StringParser(s,':');
      int i=0;
      while (i<5 && sp.hasMoreTokens()) {
        long d;
        switch (i) {
          case 0: { int max = Integer.parseInt(sp.nextToken(),16); l.setMaxConcurentSession(max); break; }
          case 1: { d = Long.parseLong(sp.nextToken(),16); l.setValidity(d); break; }
          case 2: l.setName(sp.nextToken()); break;
          case 3: l.setType(sp.nextToken()); break;
          case 4: { d = Long.parseLong(sp.nextToken(),16); l.setStartTime(d); break; }
        }
        i++;
      }
      return i;
    } catch (Exception e) { return -1; }
  }
  void log(String s) {
    System.err.println(s);
  }
  /**
   * Skips up to the first tab, where getInfo puts the seed; with no tab the whole string is
   * parsed. Entries lacking "=" or ":" are skipped, and missing counts stay 0.
   */
  void loadSavedTable() {
    int pos= licenseString.indexOf("\t");
    String s = licenseString.substring(pos+1);
    StringParser sp = new StringParser(s,"|");
    while (sp.hasMoreTokens()) {
      s = sp.nextToken();
      pos=s.indexOf("=");
      if (pos<0) continue;
      String l = s.substring(0,pos);
      String v = s.substring(pos+1);
      HashMap h = new HashMap();
      saved.put(l,h);
      StringParser sp2 = new StringParser(v,"^");
      while (sp2.hasMoreTokens()) {
        s = sp2.nextToken();
        pos=s.indexOf(":");
        if (pos<0) continue;
        l = s.substring(0,pos);
        v = s.substring(pos+1);
        int[] t = new int[3];
        h.put(l,t);
        StringParser sp3 = new StringParser(v,"-");
        for (int i=0; i<3 && sp3.hasMoreTokens(); i++) {
          s = sp3.nextToken();
          t[i]=Integer.parseInt(s);
        }
      }
    }
  }
  /**
   * Gives back one session slot, but never above the declared maximum; catName must already be in
   * licenseList.
   */
  void increment(String catName, String typeName) {
    HashMap h = (HashMap) licenseList.get(catName);
    LicensePool pool=(LicensePool) h.get(typeName);
    Integer io=(Integer) licMax.get(catName+","+typeName);
    if (debug) System.err.println("ServletLicenseManager.increment("+catName+","+typeName+" io="+io);
    int max=0;
    if (io!=null) max=io.intValue();    
    if (pool!=null && pool.getMaximum()<max) pool.setMaximum(pool.getMaximum()+1);
  }
  /**
   * Output is seed, tab, then name:used-declared-max-validity entries joined by ^ under each
   * "type=", with types separated by |; HashMap order is not fixed.
   */
  String getInfo() {
    StringBuffer sb= new StringBuffer();
    sb.append(seed).append("\t");
    Iterator i = licenseList.keySet().iterator();
    while (i.hasNext()) {
      String k = (String)i.next();
      sb.append(k).append("=");
      Map l = (Map)licenseList.get(k);
      Iterator j = l.keySet().iterator();
      while (j.hasNext()) {
        String k2 = (String)j.next();
        sb.append(k2).append(":");
        LicensePool lpool=(LicensePool) l.get(k2);
        if (lpool!=null) {
          sb.append(lpool.getUsedCount()).append("-");
          sb.append(licMax.get(k+","+k2)).append("-");
          sb.append(lpool.getMaximum()).append("-");
          sb.append(lpool.getValidity());
        }
        if (j.hasNext()) sb.append("^");
      }
      if (i.hasNext()) { sb.append("|"); }
    }
    return sb.toString();
  }
  /**
   * These return fixed strings; getSeed does not return the seed field set by setSeed.
   */
  String getSeed() {
    return "WL";
  }
  String getAsk() {
    return "ASK";
  }
  String getDis() {
    return "DIS";
  }
}
