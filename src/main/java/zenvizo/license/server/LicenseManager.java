package zenvizo.license.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zenvizo.license.License;
import zenvizo.license.LicenseServerConfig;
import zenvizo.license.MultiLicenseServerConfig;
import zenvizo.util.Cipher;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.LogRecord;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

/**
 ** The LicenseManager handles the management of licenses. These are
 ** node-blocked. The server IP-address, for which license are computed, is
 ** part of the license hash and validation is made at load time of licenses.
 **/

public class LicenseManager {

	LogRecord 		logRecord		= null;
	PrintWriter		logWriter;
	int 			logLevel		= 0;
	final static int ERROR_LEVEL	= 1;
	final static int WARNING_LEVEL	= 2;
	final static int A=65, P=80, L=76, I=73, D=46;
	boolean			_debug_			= false;

	/**
	 ** Map containing the licenses
	 **/
	HashMap licenseList;

	/**
	 ** Name of the licence file
	 **/
	String	licenseFile;

	/**
	 ** IP address of the server
	 **/
	String	hostAddress;

	/**
	 ** List of type of licenses defined
	 **/
	String	domain;

	/**
	 ** Date formatting
	 **/
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat fl = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss:SSS");

	/**
	 ** Line separator
	 **/
	String	nl = System.getProperty("line.separator");

	LicenseManager(String fileName, PrintWriter pw) throws IOException {
        licenseFile = fileName;
		logWriter=pw;
		logLevel=ERROR_LEVEL;
		readLicenses();
	}
	
	LicenseServerConfig getLicenseServerConfig() throws Exception {
		Object obj=FastObjectLoader.load(licenseFile);
		if (obj instanceof LicenseServerConfig) { // Single config per file
			// Nothing to do
			return (LicenseServerConfig)obj;
		} else if (obj instanceof MultiLicenseServerConfig) {
			String hostAddr = InetAddress.getLocalHost().getHostAddress();
			for (int i = 0; ((MultiLicenseServerConfig) obj).getLicenseServerConfig() != null && i<((MultiLicenseServerConfig) obj).getLicenseServerConfig().length; i++) {
				LicenseServerConfig lsc = ((MultiLicenseServerConfig)obj).getLicenseServerConfig()[i];
				if(lsc.getDevice()==null) {
					// No device specified: matched with the local host address
					if (hostAddr.equals(lsc.getHostAddress())) {
						return lsc;
					} else {
						System.err.println("LicenseServer: " + lsc.getHostAddress() + "(" + i + ") does not match " + hostAddr);
					}
				} else {
					// Device specified: Check if the specified address belongs to the device
					if (isAddressInDevice(lsc.getDevice(), lsc.getHostAddress())) {
						return lsc;
					} else {
						System.err.println("LicenseServer: " + lsc.getHostAddress() + "(" + i + ") not found in device " + lsc.getDevice());
					}
				}
			}
			// Try again using localhost
			for (int i = 0; ((MultiLicenseServerConfig) obj).getLicenseServerConfig() != null && i<((MultiLicenseServerConfig) obj).getLicenseServerConfig().length; i++) {
				LicenseServerConfig lsc = ((MultiLicenseServerConfig)obj).getLicenseServerConfig()[i];
				if("127.0.0.1".equals(lsc.getHostAddress()))
					return lsc;
			}
			// No match found !!
			throw new Exception("Didn't found any valid LicenseServerConfig for host " + hostAddr + " in file " + licenseFile);
		} else {
			// We don't known how to handle this type
			throw new Exception("File " + licenseFile + " is not a valid LicenseServerConfig or MultiLicenseServerConfig file (" + (obj==null?"null":obj.getClass().getName()) + ")");
		}		
	}
	/**
	 ** Read licenses from a file.
	 **/
	void readLicenses() throws IOException {
		try {
			LicenseServerConfig cfg = getLicenseServerConfig();

			_debug_ = cfg.getTrace();

			if(cfg.getDevice()!=null && isAddressInDevice(cfg.getDevice(), cfg.getHostAddress())) {
				// A device is specified and the address belongs to the device
				hostAddress = cfg.getHostAddress();				
			} else {
				// No specified device or not matching, look for ourself
				InetAddress ip = InetAddress.getLocalHost();
				hostAddress = ip.getHostAddress();
			}

			// If not found the specified address has to belongs to ourself
			if(!hostAddress.equals(cfg.getHostAddress())) {
				boolean foundAddress = false;
				try {
					for(Enumeration en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();) {
						NetworkInterface ni = (NetworkInterface)en.nextElement();
						for(Enumeration iae = ni.getInetAddresses(); iae.hasMoreElements();) {
							InetAddress ia = (InetAddress) iae.nextElement();
							// Ignore scoped IPv6 addresses
							if(ia.getHostAddress().indexOf('%')!=-1) continue;

							// Look for a match
							String s = ia.getHostAddress();
							if(s.equals(cfg.getHostAddress())) {
								foundAddress = true;
								hostAddress = s;
								break;
							}
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				if(!foundAddress) {
					// The IP address specified is not an address belonging to
					// ourself.
					String type = "error";
					if(cfg.getHostAddress().equals("127.0.0.1")) {
						type="warning";
					}
					log(type, "license.server", "name", "Server " + hostAddress + " is reading licenses made for " + cfg.getHostAddress());

					// If 127.0.0.1 is specified we use the localhost address 
					// as we are 127.0.0.1
					if(cfg.getHostAddress().equals("127.0.0.1")) {
						hostAddress="127.0.0.1";
					}
				}
			}

			licenseList = new HashMap();
			StringBuffer dom = new StringBuffer();
			if(logWriter!=null && logRecord==null) logRecord=new LogRecord();
			ArrayList bounded = new ArrayList();

			for (int i = 0; i < cfg.size();i++) {
				// Check each license
				License lic = cfg.get(i);
				if (computeLicense(lic)) {
					HashMap h;
					if ( (h = (HashMap) licenseList.get(lic.getType())) == null) {
						h = new HashMap();
						licenseList.put(lic.getType(), h);

						if (dom.length() != 0) dom.append(",");
						dom.append(lic.getType());
						if (lic.getType().length() == 0) dom.append("\t");
					}
					LicensePool lp = new LicensePool(
							lic.getMaxConcurentSession(),
							lic.getValidity());
					lp.debug=_debug_;
					lp.setKey(lic.getName());
					h.put(lic.getName(), lp);
					if(logWriter!=null) {
						String v=sdf.format(new Date(lic.getValidity()));
						if (lic.getValidity() == Long.MAX_VALUE)  { v = "permanent"; }
						bounded.add(lic.getType() + "-" + lic.getName() + " " +
								lic.getMaxConcurentSession() +
								" users validity: " +
								v);
					}
				}
			}
			if(logWriter!=null) {
				logRecord.fill("start","license","server", LogRecord.getServerString("license.list"));
				logRecord.addField("name","Used IP address is "+hostAddress);
				for(int i=0;i<bounded.size();i++) {
					logRecord.addField("bound",(String)bounded.get(i));
				}
				logWriter.print(logRecord);
				logWriter.flush();
			}
			domain = dom.toString();
			domain = StringUtility.replace(domain, "\t", "");
		}
		catch (Exception e) {
			log("error", "license.server", "name", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 ** Update licenseList from the given file
	 **/
	void updateLicenses() throws IOException {
		try {

			LicenseServerConfig cfg = getLicenseServerConfig();
	
			StringBuffer dom = new StringBuffer(domain);
	
			for (int i = 0; i < cfg.size();i++) {
				// Check each license
				License lic = cfg.get(i);
				if (computeLicense(lic)) {
					HashMap h;
					if ( (h = (HashMap) licenseList.get(lic.getType())) == null) {
						h = new HashMap();
						licenseList.put(lic.getType(), h);

						if (dom.length() != 0) dom.append(",");
						dom.append(lic.getType());
						LicensePool lp = new LicensePool(
								lic.getMaxConcurentSession(),
								lic.getValidity());
						lp.debug=_debug_;
						lp.setKey(lic.getName());
						h.put(lic.getName(), lp);
					}
					else {
						LicensePool pool = (LicensePool) h.get(lic.getName());
						if (pool == null) {
							LicensePool lp = new LicensePool(
									lic.getMaxConcurentSession(),
									lic.getValidity());
							lp.debug=_debug_;
							lp.setKey(lic.getName());
							h.put(lic.getName(), lp);
						}
						else {
							if (pool.validity < lic.getValidity())
								pool.validity = lic.getValidity();
							if (pool.getMaximum() <
									lic.getMaxConcurentSession())
								pool.setMaximum(lic.getMaxConcurentSession());
						}
					}
				}
			}
	
			domain = dom.toString();
		}
		catch (Exception e) {
			log("error", "license.server", "name", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 ** Remove all deleted licenses from the server
	 **/
	void removeDeletedLicense() throws IOException {
		try {
			ArrayList del = new ArrayList();
		   	LicenseServerConfig cfg = getLicenseServerConfig();
			Iterator it = licenseList.keySet().iterator();
			// Loop for each type
			while (it.hasNext()) {
				String type = (String) it.next();
				Map map = (Map) licenseList.get(type);
	
				// Loop for each name
				Iterator it2 = map.keySet().iterator();
				while (it2.hasNext()) {
					String name = (String) it2.next();
					LicensePool pool = (LicensePool)map.get(name);
	
					if (name.startsWith("APPLI.")) {
						if (pool==null || pool.getUsedCount()==0) {
							// Application licence no more used
							boolean found = false;
							for (int i = 0; i < cfg.getLicenses().length;i++) {
								if (type.equals(cfg.getLicenses()[i].getType()) &&
									name.equals(cfg.getLicenses()[i].getName())) {
									found=true;
									break;
								}
							}
							if (!found) {
								// Application licence no more used and
								// no more in list : remove from
								// server licence pool
								del.add(type + "." + name);
							}
						}
					}

				}
			}
	
			// Remove licenses
			for (int i = 0; i < del.size(); i++) {
				String s = (String) del.get(i);
				int dot=s.indexOf(D);
				String type = s.substring(0, dot);
				String name = s.substring(dot+1);
				Map map = (Map) licenseList.get(type);
				map.remove(name);
			}
		} catch (Exception e) {
			log("error", "license.server", "name", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 ** Compute the license, verify validity
	 ** and set type and name
	 **/
	private boolean computeLicense(License lic) {
		try {
			String s = Cipher.decrypt(hostAddress,lic.getCipher());
			StringParser sp = new StringParser(s,':');

			int i=0;
			while(i<5 && sp.hasMoreTokens()) {
				long d;
				switch(i++) {
				case 0:
						int max = Integer.parseInt(sp.nextToken(),16);
						lic.setMaxConcurentSession(max);
						break;

				case 1:
						d = Long.parseLong(sp.nextToken(),16);
						lic.setValidity(d);
						break;

				case 2: lic.setName(sp.nextToken());
						break;
				case 3: lic.setType(sp.nextToken());
						break;
				case 4:
						d = Long.parseLong(sp.nextToken(),16);
						lic.setStartTime(d);
						break;
				}
			}

			if(i!=5) {
				if(logLevel!=0)
					log("error", "license.server", "message", lic.toString() + ": Invalid License");
				
				return false;
			}

			// Compare local time with validity
			if(System.currentTimeMillis()>lic.getValidity()) {
				if(logLevel!=0)
					log("error", "license.server", "message", lic.toString() + ": License expired");
				return false;
			}

			// Compare local time with start time
			if(System.currentTimeMillis()>lic.getStartTime()) {
				return true;
			}

			if(logLevel!=0) {
				log("error", "license.server", "message", lic.toString() + ": Future License (" +
					fl.format(new Date(lic.getStartTime())) + " <-> " + fl.format(new Date()) + ") - Please back to the present !!!");
			}
			return false;

		} catch (Exception e) {
			if(logLevel!=0)
				log("error", "license.server", "message", lic.toString() + ": Invalid license");

			if(_debug_) {
				e.printStackTrace();
			}
			return false;
		}
	}

	public int getLogLevel() { return logLevel; }
	public void setLogLevel(int level) { logLevel=level; }

	public void log(String code, String value, String label, String mess) {
		if(logWriter==null) return;

		if(logRecord==null) logRecord=new LogRecord();
		if(logRecord.fill(code, value)) {
 			if("error".equals(code)) {
	  			logRecord.addField("message",mess);
 			} else {
 				logRecord.addField(label,mess);
 			}
			logWriter.print(logRecord);
			logWriter.flush();
		} 
	}

	boolean getDebug() {
		return _debug_;
	}

	/**
	 * Check if the address is defined in the specified device
	 * @param dev Device
	 * @param ipAddr IP address in string format
	 * @return boolean  Address present in the device
	 */
	private boolean isAddressInDevice(String dev,String ipAddr) {
		try {
			NetworkInterface net = NetworkInterface.getByName(dev);
			if(net==null) return false;
			for(Enumeration e = net.getInetAddresses();e.hasMoreElements();) {
				InetAddress addr = (InetAddress) e.nextElement();
				String address = addr.getHostAddress();
				if(address.equals(ipAddr)) return true;
			}
			return false;
		} catch (SocketException e) {
			return false;
		}
	}

	/**
	 ** Compute a license. The license is returned but no validation is made.
	 ** @param seed Encryption seed (IP address of the licence server)
	 ** @param type Type of the license
	 ** @param name Name of the license
	 ** @param max Maximum number of user
	 ** @param date Date limit (format: dd/MM/yyyy, --/--/-- for unlimited)
	 ** @return Generated license
	 ** @exception IllegalArgumentException Some field are wrong (like dates)
	 **/
	public static License compute(String seed,String type,String name,int max,String date)
	   	throws IllegalArgumentException {
		char ext[] = new char[6];
		try {
			ext[4]=I;
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			long t;
			ext[0]=A;
			if(date.equals("--/--/--")) t=Long.MAX_VALUE;
			else {
				Date d = sdf.parse(date);
				t=d.getTime();
			}
			ext[3]=L;
			if(type.equals("-")) type="";
			ext[5]=D;

			License l = new License(name,type,max,t);
			StringBuffer lic = new StringBuffer();
			ext[2]=P;

			String s = Integer.toString(l.getMaxConcurentSession(),16);
			lic.append(s);
			ext[1]=P;

			lic.append(":");

			s=Long.toString(l.getValidity(),16);
			l.setName(new String(ext)+name);
			lic.append(s);
			lic.append(":");
			lic.append(l.getName());
			lic.append(":");
			lic.append(l.getType());
			lic.append(":");
			s=Long.toString(System.currentTimeMillis(),16);
			lic.append(s);
			
			l.setCipher(Cipher.crypt(seed,lic.toString()));
			if(l.getValidity()!=Long.MAX_VALUE) {
				l.setDate(sdf.format(new Date(l.getValidity())).toString());
			} else {
				l.setDate("--/--/--");
			}

			return l;


		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
