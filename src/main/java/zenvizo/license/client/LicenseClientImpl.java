/*
 * Gets and releases licenses from a license server and counts them per client. The server is
 * reached over RMI or over HTTP through HttpClient. The RMI address is either given as an rmi: URL
 * or found by multicast discovery. When a local sn.properties license can be read, requests are
 * only counted locally and no server is contacted. Every constructor first calls readTemporary; if
 * that yields a user count, the constructor returns early and later calls take the local path.
 * Otherwise the constructor sets the static hostAddress and encrypts category and type with it.
 * Callers then use connect(), request() and free(oid) in that order. Static helpers parse license
 * properties and format the server's management information string.
 */
package zenvizo.license.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import zenvizo.license.LicenseException;
import zenvizo.util.Cipher;
import zenvizo.util.HexaBytes;
import zenvizo.util.StringFormatter;
import zenvizo.util.StringParser;

/**
 * < p>Description: License Server Client</ p>
 */
public class LicenseClientImpl implements LicenseClient {
    /**
     * When true, constructors, discovery, request and free print trace lines to standard error.
     */
    public boolean debug = false;

  /**
   * This is one of three static characters, together with defaultKeyPart1 and defaultKeyPart3,
   * that readProp joins as Part1, Part2, Part3 into a fallback key when the productId property is
   * missing or empty.
   */
  static char defaultKeyPart2 = 'l';

  /**
   * Holds the RMI name passed as an rmi: URL or found by readJndiName. In multicast mode request
   * clears it after a lost connection, so connect searches again.
   */
  String jndiName = null;
  /**
   * Holds the comma-separated category list taken from field 3 of a multicast reply.
   */
  String domain = null;
  /**
   * category and type hold the encrypted names sent to the server. clearType holds the readable
   * "CAT.TYPE" form in upper case.
   */
  String category, type, clearType;

  /**
   * Guards the static factory lookup and the URL/host setup shared by all instances.
   */
  static final Object lock = new Object();
  /**
   * Shared by every instance. connect sets it only while it is null, so the first successful
   * lookup is reused even by clients built with a different jndiName.
   */
  static LicenseMakerFactory licfact;
  /**
   * Static and overwritten by each constructor and connect. It is the key for crypt and the prefix
   * hashed by getOid, so it must be set before either is used.
   */
  static String hostAddress;
  /**
   * Maps each oid string returned by the RMI path of request to the LicenseMaker that produced it,
   * so free can release through the same remote object.
   */
  Hashtable makers = new Hashtable();
  /**
   * Appended to each RMI oid so two grants with the same seed still give distinct keys in makers.
   */
  volatile int sequence;
  /**
   * Set to false when the URL does not start with "rmi:", which selects the HTTP path.
   */
  private boolean isRmi = true;

  static char defaultKeyPart3 = '1';

  /**
   * The servlet URL is used by the HTTP path. free uses the HttpClient of the most recent request,
   * not one tied to the oid passed in.
   */
  URL licenseServletUrl;
  HttpClient httpClient;

  /**
   * Holds the last oid handed out; toString, equals and hashCode are based on it.
   */
  String lastRequest = null;

  String catName, typeName;
  /**
   * Timeout in milliseconds for each multicast receive.
   */
  int timeout;
  /**
   * Set only by the timeout constructor; it makes connect run discovery and request drop jndiName
   * on reconnect.
   */
  boolean isMulticast;

  static char defaultKeyPart1 = 'w';

  /** in temporary situation */

  File temporaryLicenseFile;
  long temporaryLicenseFileDate;
  /**
   * Holds the licensed user count from sn.properties. -1 means there is no local license, and
   * every method then goes to the server.
   */
  int temporaryLicense = -1;
  /**
   * Counts local grants in use: request increments it and free decrements it, never below 0.
   */
  int tempUser;
  /**
   * Holds the expiry ("till" date) in milliseconds from the last successful read.
   */
  long temporaryLicenseTime;
  String temporaryLicenseProduct;
  String productId;
  String customerId;
  /**
   * Set to true once sn.properties has been parsed without error.
   */
  boolean readLicenseFromSn;

  /**
   * While true, the local path of request never refuses. It becomes false only when the raw,
   * un-uppercased type exactly matches an entry of limitedTypes.
   */
  boolean unlimitedMaxUser = true;

  private static String[] limitedTypes = {
                                         "sp4mwars.users",
                                         "srv.bpm"
  };

  /**
   * Selects readPropUsingDomain instead of readProp and is remembered for later forced rereads.
   */
  boolean smtpGatewayMode;

  /**
   * Reads only the local license. No server target is set, so only the local path can work.
   */
  public LicenseClientImpl() {
    readTemporary(false, false);
  }

  /**
   * With read false, sn.properties is skipped and temporaryLicense stays -1.
   */
  public LicenseClientImpl(boolean read) {
    if(read) {
      readTemporary(false, false);
    }
  }

  /**
   * Multicast constructor. The value to is the receive timeout in milliseconds; the server itself
   * is found later by connect through readJndiName.
   */
  public LicenseClientImpl(String cat, String t, int to, boolean dbg) throws
            IOException, NotBoundException, RemoteException,
            MalformedURLException {
    readTemporary(false, false);
    debug = dbg;
    // With a local license, the category and type are never encrypted because the server is not
    // used.
    if(temporaryLicense >= 0) {
      hostAddress = "127.0.0.1";
      catName = cat;
      typeName = t;
      for(int i = 0; i < limitedTypes.length; i++) {
        if(limitedTypes[i].equals(t)) {
          unlimitedMaxUser = false;
          break;
        }
      }
      return;
    }

    if(debug) {
      System.err.println(
          "LicenseClientImpl(" + cat + "," + t + "," + to + "," + dbg + ")");
    }

    this.timeout = to;
    this.catName = cat;
    this.typeName = t;
    this.isMulticast = true;

    // hostAddress must be known before crypt below, because crypt uses it as its key.
    try {
      hostAddress = InetAddress.getLocalHost().getHostAddress();
    }
    catch(UnknownHostException x) {
      hostAddress = "127.0.0.1";
    }

    // Builds clearType; for example, cat "mail" and t "users" give "MAIL.USERS", and a null cat
    // gives "USERS".
    StringBuffer sb = new StringBuffer();
    if(cat != null) {
      cat = cat.toUpperCase();
      sb.append(cat).append('.');
    }
    t = t.toUpperCase();
    sb.append(t);
    clearType = sb.toString();
    if(cat == null) {
      cat = "";
    }
    // The encrypted category is "JBP" plus the upper-cased category, for example "JBPMAIL", or
    // just "JBP" when cat is null.
    cat = "JBP" + cat;

    category = crypt(cat);
    type = crypt(t);
  }

  /**
   * An "rmi:" URL is kept as the name for Naming.lookup in connect; any other URL is parsed as the
   * servlet address, and a MalformedURLException propagates.
   */
  public LicenseClientImpl(String cat, String t, String url, boolean dbg) throws
            NotBoundException, RemoteException, MalformedURLException {
    readTemporary(false, false);
    debug = dbg;
    if(temporaryLicense >= 0) {
      hostAddress = "127.0.0.1";
      catName = cat;
      typeName = t;
      for(int i = 0; i < limitedTypes.length; i++) {
        if(limitedTypes[i].equals(t)) {
          unlimitedMaxUser = false;
          break;
        }
      }
      return;
    }

    if(debug) {
      System.err.println(
          "LicenseClientImpl(" + cat + "," + t + "," + url + "," + dbg + ")");
    }

    this.catName = cat;
    // The two management types keep their case, all other types are upper-cased. Later checks
    // compare them ignoring case.
    if("_mgmt_license_".equals(t) || "_customerId_".equals(t)) {
      this.typeName = t;
    } else {
      this.typeName = t.toUpperCase();
    }

    if(url.startsWith("rmi:")) {
      this.jndiName = url;
      try {
        hostAddress = InetAddress.getLocalHost().getHostAddress();
      }
      catch(UnknownHostException x) {
        hostAddress = "127.0.0.1";
      }
    }
    else {
      this.isRmi = false;
      synchronized(lock) {
        try {
          this.licenseServletUrl = new URL(url);
          hostAddress = InetAddress.getLocalHost().getHostAddress();
        }
        catch(UnknownHostException x) {
          hostAddress = "127.0.0.1";
        }
      }
    }

    StringBuffer sb = new StringBuffer();
    if(cat != null) {
      cat = cat.toUpperCase();
      sb.append(cat).append('.');
    }
    t = t.toUpperCase();
    sb.append(t);
    clearType = sb.toString();
    if(cat == null) {
      cat = "";
    }
    cat = "JBP" + cat;

    category = crypt(cat);
    type = crypt(t);
  }

  /**
   * Same as the URL constructor, except for gatewayMode. The mode is stored before readTemporary
   * so reloadTemporary later reads the same way.
   */
  public LicenseClientImpl(String cat, String t, String url, boolean dbg, boolean gatewayMode)
        throws NotBoundException  , RemoteException,  MalformedURLException {
    this.smtpGatewayMode = gatewayMode;
    readTemporary(false, gatewayMode);
    debug = dbg;
    if(temporaryLicense >= 0) {
      hostAddress = "127.0.0.1";
      catName = cat;
      typeName = t;
      for(int i = 0; i < limitedTypes.length; i++) {
        if(limitedTypes[i].equals(t)) {
          unlimitedMaxUser = false;
          break;
        }
      }
      return;
    }

    if(debug) {
      System.err.println(
          "LicenseClientImpl(" + cat + "," + t + "," + url + "," + dbg + ")");
    }

    this.catName = cat;
    if("_mgmt_license_".equals(t) || "_customerId_".equals(t)) {
      this.typeName = t;
    } else {
      this.typeName = t.toUpperCase();
    }

    if(url.startsWith("rmi:")) {
      this.jndiName = url;
      try {
        hostAddress = InetAddress.getLocalHost().getHostAddress();
      }
      catch(UnknownHostException x) {
        hostAddress = "127.0.0.1";
      }
    }
    else {
      this.isRmi = false;
      synchronized(lock) {
        try {
          this.licenseServletUrl = new URL(url);
          hostAddress = InetAddress.getLocalHost().getHostAddress();
        }
        catch(UnknownHostException x) {
          hostAddress = "127.0.0.1";
        }
      }
    }

    StringBuffer sb = new StringBuffer();
    if(cat != null) {
      cat = cat.toUpperCase();
      sb.append(cat).append('.');
    }
    t = t.toUpperCase();
    sb.append(t);
    clearType = sb.toString();
    if(cat == null) {
      cat = "";
    }
    cat = "JBP" + cat;

    category = crypt(cat);
    type = crypt(t);

  }
//---------------------------------------------------------------------------
  private void readTemporary(boolean force, boolean gatewayMode) {
    if(!force && temporaryLicenseTime > 0
       && temporaryLicenseTime < System.currentTimeMillis()) {
      return;
    }

    try {
      StringBuilder sb = new StringBuilder();
      // Looks for <zenvizo.home or ".">/classes/sn.properties on disk first, then for
      // sn.properties on the classpath.
      if(System.getProperty("zenvizo.home") != null) {
        sb.append(System.getProperty("zenvizo.home"));
      } else {
        sb.append(".");
      }
      sb.append(File.separatorChar).append("classes");
      sb.append(File.separatorChar).append("sn.properties");
      this.temporaryLicenseFile = new File(sb.toString());
      InputStream in;
      if(this.temporaryLicenseFile.exists()) {
        in = new FileInputStream(this.temporaryLicenseFile);
      } else {
        in = getClass().getClassLoader().getResourceAsStream("sn.properties");
      }
      // With neither source present, temporaryLicense keeps its value and the client stays in
      // server mode.
      if(in == null) {
        return;
      }
      Properties prop = new Properties();
      prop.load(in);
      // Only the file stream opened here is closed explicitly.
      if(this.temporaryLicenseFile.exists()) {
        in.close();
      }
      Object[] ret;
      if(gatewayMode) {
        ret = readPropUsingDomain(prop);
      } else {
        ret = readProp(prop);
      }
      // Result slots: 0 is the expiry, 1 the user count, 2 the optional product, 4 productId and 5
      // customerId. Slot 3, the made date, is not kept.
      this.temporaryLicenseTime = ( (Long) ret[0]).longValue();
      this.temporaryLicense = ( (Integer) ret[1]).intValue();
      this.temporaryLicenseProduct = (String) ret[2];
      this.productId = (String) ret[4];
      this.customerId = (String) ret[5];
      readLicenseFromSn = true;
    }
    catch(Throwable t) {
      // Any parse, decrypt or date failure resets the user count to -1, which switches the client
      // to the server. Expiry and product fields from an earlier read are left unchanged.
      t.printStackTrace();
      System.err.println("Temporary license : " + t.getMessage());
      this.temporaryLicense = -1;
    }
  }

  /**
   * Decrypts the "license" property with the productId key, or with the built-in fallback key. It
   * expects "made:till:users[:product]" with yyMMdd dates; for example, "made:till:5" with made ≤
   * now ≤ till yields ret[1]=5.
   */
  public static Object[] readProp(Properties prop) {
    try {
      String key = prop.getProperty("productId");
      if(key == null || key.length() == 0) {
        char[] tab = {
            defaultKeyPart1, defaultKeyPart2, defaultKeyPart3
        };
        key = new String(tab);
      }
      String lic = prop.getProperty("license");
      lic = Cipher.decrypt(key, lic);

      SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
      Object[] ret = new Object[6];
      ret[4] = prop.getProperty("productId");
      ret[5] = prop.getProperty("customerId");
      StringTokenizer st = new StringTokenizer(lic, ":");
      if(!st.hasMoreTokens()) {
        throw new IllegalArgumentException("License : bad license format (1)");
      }
      String made = st.nextToken();
      if(!st.hasMoreTokens()) {
        throw new IllegalArgumentException("License : bad license format (2)");
      }
      String till = st.nextToken();
      if(!st.hasMoreTokens()) {
        throw new IllegalArgumentException("License : bad license format (3)");
      }
      String nb = st.nextToken();
      // The optional fourth token is a product name. Its presence turns the date errors below into
      // a user count of 0 instead of an exception.
      if(st.hasMoreTokens()) {
        ret[2] = st.nextToken();
      }

      long t = sdf.parse(made).getTime();
      if(t > System.currentTimeMillis()) {
        if(ret[2] == null) {
          throw new IllegalArgumentException("License : back to the future...");
        } else {
          nb = "0";
        }
      }
      ret[3] = t; // made date

      // Parsing yyMMdd gives local midnight, so the license ends at the start of the till day.
      t = sdf.parse(till).getTime();
      if(t < System.currentTimeMillis()) {
        if(ret[2] == null) {
          throw new IllegalArgumentException("License expired...");
        } else {
          nb = "0";
        }
      }
      ret[0] = t; // till date
      // A non-numeric count throws NumberFormatException. That is an IllegalArgumentException, so
      // it leaves through the rethrow branch with its own message.
      ret[1] = Integer.parseInt(nb);// number of users
      return ret;
    }
    catch(UnsupportedOperationException uoe) {
      throw new IllegalArgumentException("License unreadable");
    }
    catch(IllegalArgumentException iae) {
      // Keeps the specific format and date messages intact instead of wrapping them in the generic
      // branch below.
      throw iae; // do no change original message
    }
    catch(Throwable t) {
      throw new IllegalArgumentException("License : " + t.getMessage());
    }
  }

  /**
   * Same parsing and result layout as readProp. Here the key comes from the "crypted" property,
   * itself decrypted with a fixed key, and the text from "enterprise-license". A missing "crypted"
   * property is an error.
   */
  public static Object[] readPropUsingDomain(Properties prop) {
    try {
      String key = prop.getProperty("crypted");
      if(key == null || key.length() == 0) {
        throw new IllegalArgumentException("License : no domain found...");
      }
      key = Cipher.decrypt("wl2", key);
      String lic = prop.getProperty("enterprise-license");
      lic = Cipher.decrypt(key, lic);

      SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
      Object[] ret = new Object[6];
      ret[4] = prop.getProperty("productId");
      ret[5] = prop.getProperty("customerId");
      StringTokenizer st = new StringTokenizer(lic, ":");
      if(!st.hasMoreTokens()) {
        throw new IllegalArgumentException("License : bad license format (1)");
      }
      String made = st.nextToken();
      if(!st.hasMoreTokens()) {
        throw new IllegalArgumentException("License : bad license format (2)");
      }
      String till = st.nextToken();
      if(!st.hasMoreTokens()) {
        throw new IllegalArgumentException("License : bad license format (3)");
      }
      String nb = st.nextToken();
      if(st.hasMoreTokens()) {
        ret[2] = st.nextToken();
      }

      long t = sdf.parse(made).getTime();
      if(t > System.currentTimeMillis()) {
        if(ret[2] == null) {
          throw new IllegalArgumentException("License : back to the future...");
        } else {
          nb = "0";
        }
      }
      ret[3] = t; // made date

      t = sdf.parse(till).getTime();
      if(t < System.currentTimeMillis()) {
        if(ret[2] == null) {
          throw new IllegalArgumentException("License expired...");
        } else {
          nb = "0";
        }
      }
      ret[0] = t; // till date
      ret[1] = Integer.parseInt(nb);// number of users
      return ret;
    }
    catch(UnsupportedOperationException uoe) {
      throw new IllegalArgumentException("License unreadable");
    }
    catch(IllegalArgumentException iae) {
      throw iae; // do no change original message
    }
    catch(Throwable t) {
      throw new IllegalArgumentException("License : " + t.getMessage());
    }
  }

  public long getTemporaryLicenseTime() {
    return this.temporaryLicenseTime;
  }

  public int getTemporaryLicenseUser() {
    return this.temporaryLicense;
  }

  public String getTemporaryLicenseProduct() {
    return this.temporaryLicenseProduct;
  }

  public String getProductId() {
    return this.productId;
  }
  public String getCustomerId() {
    return this.customerId;
  }
  public boolean readLicenseFromSn() {
    return this.readLicenseFromSn;
  }
//---------------------------------------------------------------------------
  String readJndiName() throws IOException {
    if(temporaryLicense >= 0) {
      return "rmi://localhost:1099";
    }

    String jndiString = null;
    try {
      jndiString = (String)AccessController.doPrivileged(new PrivilegedExceptionAction() {
        public Object run() throws Exception {
          String jndi = null;
          MulticastSocket ms = new MulticastSocket(2345);
          ms.setSoTimeout(timeout);
          InetAddress group = InetAddress.getByName("230.0.0.1");
          ms.joinGroup(group);

          byte[] buf = "HELO".getBytes();
          DatagramPacket packet = new DatagramPacket(buf, buf.length, group,
              2345);
          ms.send(packet);
          boolean waitPacket = true;

          // The loop ends only on a matching reply. If none arrives within timeout, receive throws
          // SocketTimeoutException, which leaves through the IOException path.
          while(true) {
            buf = new byte[1024];
            packet = new DatagramPacket(buf, buf.length);
            if(debug) {
              System.err.println("Client waits");
            }
            ms.receive(packet);
            String msg = new String(packet.getData(), 0, packet.getLength());
            if(debug) {
              System.err.println("Client received [" + msg + "]");
            }
            if(msg.indexOf('#') >= 0) {
              StringParser sp = new StringParser(msg, '#');
              int i = 0;
              while(sp.hasMoreTokens()) {
                String s = sp.nextToken();
                switch(i) {
                  case 1: jndi = s;
                    break;
                  case 3: domain = s; // categories
                }
                i++;
              }
            }

            if(jndi != null) {
              StringParser sp = new StringParser(domain, ',');
              while(sp.hasMoreTokens()) {
                // Category matching is exact and case-sensitive against the raw catName.
                if(catName.equals(sp.nextToken())) {
                  waitPacket = false;
                  break;
                }
              }
            }

            if(!waitPacket) {
              break;
            }
          }

          ms.leaveGroup(group);
          ms.close();

          return jndi;
        }
      });
    }
    catch(PrivilegedActionException pax) {
      // Checked failures inside run come back wrapped and are unwrapped to the IOException
      // expected by callers.
      throw (IOException) pax.getException();
    }

    if(debug) {
      System.err.println("Client connect to [" + jndiString + "]");
    }
    return jndiString;
  }

  /**
   * Test the RMI access
   */
  public
        void connect() throws NotBoundException {
    // Does nothing with a local license or in HTTP mode. In multicast mode it first discovers
    // jndiName, turning I/O failures into NotBoundException.
    if(temporaryLicense >= 0) {
      return;
    }
    if(!isRmi) {
      return;
    }

    if(isMulticast && jndiName == null) {
      try {
        jndiName = readJndiName();
      }
      catch(IOException e) {
        e.printStackTrace();
        throw new NotBoundException(e.getMessage());
      }
    }

    synchronized(lock) {
      if(licfact == null) {
        try {
          licfact = (LicenseMakerFactory) Naming.lookup(jndiName);
        }
        catch(Exception x) {
          throw new NotBoundException("can't connect to Zenvizo license server " +
                                      jndiName
                                     );
        }
        try {
          hostAddress = InetAddress.getLocalHost().getHostAddress();
        }
        catch(UnknownHostException x) {
          hostAddress = "127.0.0.1";
        }
      }
    }
  }

  /**
   * Rereads sn.properties now, ignoring expiry, in the mode chosen at construction.
   */
  public void reloadTemporary() {
    readTemporary(true, smtpGatewayMode);
  }

  /**
   * Request a license
   *
   * @param to timeout passed to the license server
   */
  public
        String request(int to) throws
        LicenseException {
    // Local path: each call counts one user and returns "EVAL" plus the current time. For example,
    // with a limit of 2 on a limited type, a third request without a free throws.
    if(temporaryLicense >= 0) {
      if(!unlimitedMaxUser &&  tempUser >= temporaryLicense) {
        // to verify the date
        readTemporary(true, smtpGatewayMode);
        throw new LicenseException("temporary license overflow (" + typeName + " unlimited=" + unlimitedMaxUser +" "+tempUser + "/" + temporaryLicense +")");
      } else {
        tempUser++;
        return "EVAL" + System.currentTimeMillis();
      }
    }

    LicenseMaker licenseMaker = null;
    long seed = System.currentTimeMillis();
    // The server must echo this digest of hostAddress and seed; it proves the answer is for this
    // request.
    String oid = getOid(hostAddress, seed);

    if(debug) {
      System.err.println("LicenseClientImpl.request cat [" + catName +
                         "] type [" + typeName + "] to=" + to + " oid=" + oid);
    }

    try {
      if(isRmi) {
        // If the remote factory is gone, the factory (and in multicast mode jndiName) is dropped,
        // connect runs again and create is retried once. A second failure ends in
        // "license-server-error".
        try {
          licenseMaker = licfact.create();
        }
        catch(ConnectException ce) {
          licfact = null;
          if(isMulticast) {
            jndiName = null; // search new one
          }
          connect();
          licenseMaker = licfact.create();
        }
        catch(NoSuchObjectException nsoe) {
          licfact = null;
          if(isMulticast) {
            jndiName = null; // search new one
          }
          connect();
          licenseMaker = licfact.create();
        }

        String lic = licenseMaker.getLicense(category, type, to, seed);
        // The management types return the server answer unchecked and are not stored in makers.
        if("_mgmt_license_".equalsIgnoreCase(typeName) ||
           "_customerId_".equalsIgnoreCase(typeName)) {
        }
        else {
          // The answer is "oid[-extra]". If the first part differs from the local oid, the result
          // is "fake-license". Otherwise the returned key is "oid seed sequence [decrypted
          // extra]", for example "<digest> <seed> 0".
          StringParser sp = new StringParser(lic, "-");
          String licenseString = null;
          if(sp.hasMoreTokens()) {
            licenseString = sp.nextToken();
          }
          else {
            licenseString = lic;
          }

          if(oid.equals(licenseString)) {
            StringBuffer sb = new StringBuffer(oid);
            sb.append(' ').append(Long.toString(seed));
            sb.append(' ').append(sequence++);

            if(sp.hasMoreTokens()) {
              sb.append(' ').append(Cipher.decrypt("WL", sp.nextToken()));
            }
            oid = sb.toString();
            makers.put(oid, licenseMaker);
            lastRequest = oid;
            return oid;

          }
          else {
            throw new LicenseException("fake-license");
          }
        }
        return lic;
      }
      else {
        // HTTP path: sends "ASK:category:type:to:seed" through a new HttpClient, and the oid it
        // reports becomes the result. A client marked stayingAlive is started and kept until free.
        String request = "ASK:"
              +category+":"
              +type+":"
              +to+":"
              +seed;

        httpClient = new HttpClient(licenseServletUrl, request, "" + seed, debug);
        lastRequest = httpClient.getOid();
        if(httpClient.stayingAlive) {
          httpClient.start();
        }
        return lastRequest;
      }
    }
    catch(LicenseException x) {
      // LicenseExceptions pass through unchanged. Any other failure, runtime ones included, is
      // printed and replaced by "license-server-error".
      throw x;
    }
    catch(Exception x) {
      x.printStackTrace();
      throw new LicenseException("license-server-error");
    }
  }

  public
        void free(String oid) {
    // A null oid is ignored. In local mode free only decrements the counter, never below 0.
    if(oid == null) {
      return;
    }
    if(temporaryLicense >= 0) {
      if(tempUser > 0) {
        tempUser--;
      }
      return;
    }
    if(debug) {
      System.err.println("LicenseClientImpl(" + this + ").free [" + oid +
                         "] isRmi=" + isRmi + " cat [" + catName + "] type [" +
                         typeName + "]");
    }

    // The maker is removed from the map before the mode is checked, so a repeated free finds
    // nothing.
    LicenseMaker licenseMaker = (LicenseMaker) makers.remove(oid);
    if(debug) {
      System.err.println("\tlicenseMaker=" + licenseMaker);
    }

    if(isRmi) {
      if("_mgmt_license_".equalsIgnoreCase(typeName) ||
         "_customerId_".equalsIgnoreCase(typeName)) {
      }
      else {
        // Reads the digest and seed back from the "oid seed sequence ..." key and releases
        // getOid(digest, seed). For example, "D 123 0" releases the digest of "D123".
        StringTokenizer st = new StringTokenizer(oid);
        oid = st.nextToken();
        long seed = Long.parseLong(st.nextToken());
        try {
          licenseMaker.freeLicense(getOid(oid, seed));
        }
        catch(ConnectException x) {
        }
        catch(RemoteException x) {
          x.printStackTrace();
        }
      }

    }
    else {
      // A kept-alive HTTP client is stopped by clearing its flag and interrupting it; otherwise
      // the oid is released explicitly.
      if(httpClient.stayingAlive) {
        httpClient.stayingAlive = false;
        httpClient.interrupt();
      } else {
        try {
          httpClient.freeLicense(oid);
        } catch(LicenseException e) {
          e.printStackTrace();
        }
      }
    }
  }

  public String getType() {
    return clearType;
  }

  public String getJndiName() {
    return jndiName;
  }

  /**
   * The result depends on hostAddress at call time, which the constructors fix just before
   * calling.
   */
  private String crypt(String s) {
    return Cipher.crypt(hostAddress, s);
  }

  /**
   * Hashes p followed by the decimal seed, so the same host and millisecond always give the same
   * oid.
   */
  private String getOid(String p, long seed) {
    StringBuffer sb = new StringBuffer(p);
    sb.append(Long.toString(seed));
    return HexaBytes.MD5Digest(sb.toString());
  }
//---------------------------------------------------------------------------

  public static void main(String[] args) throws Exception {
    String url = null;
    String categorie = "", type = "_mgmt_license_";
    int to = 1, stop = 1;
    boolean debug = false;

    for(int i = 0; i < args.length; i++) {
      if("-c".equals(args[i])) {
        if(i < args.length - 1) {
          categorie = args[++i];
        }
      }
      else if("-t".equals(args[i])) {
        if(i < args.length - 1) {
          type = args[++i];
        }
      }
      else if("-url".equals(args[i])) {
        if(i < args.length - 1) {
          url = args[++i];
        }
      }
      else if("-to".equals(args[i])) {
        if(i < args.length - 1) {
          to = Integer.parseInt(args[++i]);
        }
      }
      else if("-b".equals(args[i])) {
        if(i < args.length - 1) {
          stop = Integer.parseInt(args[++i]);
        }
      }
      else if("-d".equals(args[i])) {
        debug = true;
      }
      else if("-?".equals(args[i])) {
        System.err.println(
            "Usage: zenvizo.license.client.LicenseClientImpl [-c categorie][-t type][-to timeout][-b blocking_time][-url rmi URL|http URL]");
        return;
      }
    }

    try {
      LicenseClient lc;
      if(url == null) {
        lc = new LicenseClientImpl(categorie, type, to * 1000, debug);
      }
      else {
        if(url.startsWith("rmi:") && !url.endsWith("zenvizo/LicenseServer")) {
          if(!url.endsWith("/")) {
            url += "/";
          }
          url += "zenvizo/LicenseServer";
        }
        lc = new LicenseClientImpl(categorie, type, url, debug);
      }

      lc.connect();

      String lic = lc.request(to * 1000);
      if(lic != null) {
        // For the management type the answer is a status table to print, not a license to hold and
        // free.
        if(!"_mgmt_license_".equalsIgnoreCase(type)) {
          System.out.println("License OK (" + lic + ") - i use it for " + stop +
                             " sec ");

          for(int i = 0; i < stop; i++) {
            System.out.print(".");
            Thread.sleep(1000);
          }

          lc.free(lic);
          System.out.println("Done");
        }
        else {
          displayInfo(lic);
        }
      } else {
        System.out.println("Bad license server answer !!!");
      }

    }
    catch(NotBoundException e) {
      if(url == null) {
        System.out.println("Zenvizo License Server not found for category '" +
                           categorie + "' using Multicast");
      }
      else {
        System.out.println("Zenvizo License server with URL " + url +
                           " is down");
      }
    }
    catch(SocketTimeoutException e) {
      System.out.println("License server is down");
    }

  }

  static void displayInfo(String lic) {
    System.out.println(display(lic));
  }

  /**
   * Input is "host\tCAT=TYPE:used-ready-max-date^TYPE:...|CAT=...". For example,
   * "h\tMAIL=USERS:1-4-5-<Long.MAX_VALUE>|" prints host h, then category MAIL with USERS 1 4 5
   * permanent.
   */
  public static String display(String lic) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintWriter out = new PrintWriter(baos, true);
    int pos = lic.indexOf("\t");
    String s = lic.substring(0, pos);
    lic = lic.substring(pos + 1);
    out.println("\tHost Address : " + s);
    StringParser sp = new StringParser(lic, "|");
    while(sp.hasMoreTokens()) {
      s = sp.nextToken();
      if(s.length() == 0) {
        continue;
      }
      pos = s.indexOf("=");
      String l = s.substring(0, pos);
      String v = s.substring(pos + 1);
      out.println("\tCategorie '" + l + "' :");
      out.println("\t\tType             Used  Ready    Max  Date");
      StringParser sp2 = new StringParser(v, "^");
      while(sp2.hasMoreTokens()) {
        s = sp2.nextToken();
        pos = s.indexOf(":");
        l = s.substring(0, pos);
        v = s.substring(pos + 1);
        out.print("\t\t" + StringFormatter.printf(l, "%-15s") + " ");
        StringParser sp3 = new StringParser(v, "-");
        int i = 0;
        while(sp3.hasMoreTokens()) {
          s = sp3.nextToken();
          // Only the fourth field is a date in milliseconds: Long.MAX_VALUE prints "permanent",
          // other values print as yyyy/MM/dd. The other fields are padded to five characters.
          if(i == 3) {
            long date = Long.parseLong(s);
            if(date == Long.MAX_VALUE) {
              s = "permanent";
            }
            else {
              s = sdf.format(new Date(date));
            }
          }
          else {
            s = StringFormatter.printf(s, "%5s");
          }
          out.print(s + "  ");
          i++;
        }
        out.println();
      }
      out.println();
    }
    return baos.toString();
  }

  /**
   * Same input format as display. It returns the "used", "ready", "max" or "date" field of type in
   * the first category that lists it, or null when the type or field name is not found. For
   * example, the string above with "USERS" and "max" gives "5".
   */
  public static String getInfo(String lic, String type, String what) {
    int pos = lic.indexOf("\t");
    String s = lic.substring(0, pos);
    lic = lic.substring(pos + 1);
    StringParser sp = new StringParser(lic, "|");
    while(sp.hasMoreTokens()) {
      s = sp.nextToken();
      if(s.length() == 0) {
        continue;
      }
      pos = s.indexOf("=");
      String l = s.substring(0, pos);
      String v = s.substring(pos + 1);
      StringParser sp2 = new StringParser(v, "^");
      while(sp2.hasMoreTokens()) {
        s = sp2.nextToken();
        pos = s.indexOf(":");
        l = s.substring(0, pos);
        if(!l.equals(type)) {
          continue;
        }

        v = s.substring(pos + 1);
        StringParser sp3 = new StringParser(v, "-");
        int i = 0;
        while(sp3.hasMoreTokens()) {
          s = sp3.nextToken();
          if("used".equals(what) && i == 0) {
            return s;
          }
          if("ready".equals(what) && i == 1) {
            return s;
          }
          if("max".equals(what) && i == 2) {
            return s;
          }
          if("date".equals(what) && i == 3) {
            return s;
          }
          i++;
        }
      }
    }
    return null;
  }

  public String getLastRequest() {
    return lastRequest;
  }

  public String toString() {
    return lastRequest;
  }

  /**
   * Delegates to o.equals(lastRequest). A String equal to the last oid, or another client whose
   * lastRequest is equal, therefore compares equal, which matches the String-based hashCode.
   */
  public boolean equals(Object o) {
    return o.equals(lastRequest);
  }

  public int hashCode() {
    return lastRequest.hashCode();
  }
}
