package zenvizo.license.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import zenvizo.license.License;
import zenvizo.server.jrmp.JRMI;
import zenvizo.util.LogRecord;
import zenvizo.util.URLParser;

/**
 * A General purpose Licence server for Zenvizo modules or other applications
 * It keeps only one <code>LicenseManager</code>, that can be shared 
 * by multiple modules/users.
 */
public class LicenseServer extends Thread {
	/**
	 * Zenvizo License server known name.
	 */
	static public final String SERVER_JNDI_NAME = "zenvizo/LicenseServer";

	//
	// Server vars
	//
	Thread mcs;
	LicenseMakerFactoryImpl licenseMakerFactory;
	String jndiName;
	LicenseManager licenseManager;
	LogRecord logRecord = null;
	private boolean multicast;
	boolean available = false;
	boolean debug = false;
	Registry registry;
	String serverUrl;

	//
	// Parameters vars
	//
	String licenseFile;
	String logFile;
	int logLevel;
	String eth;
	int rmiport;
	/**
	 *  Shutdown hook that is set when bind succeeded.
	 *  At the JVM shutdown, it tries an unbind.
	 */
	LicenseShutdownHook shutdownHook;

	public LicenseServer() {
	}

	//
	// Setters and getters.
	//---------------------------------------------------------------

	/**
	 * the log file to use
	 * @param value
	 */
	public void setLogFile(String value){
		logFile = value;
	}
	/**
	 * get the log file in use
	 * @return
	 */
	public String getLogFile(){
		return logFile;
	}

	/**
	 * set the log level
	 * @param value
	 */
	public void setLogLevel(int value){
		logLevel = value;
	}
	/**
	 * get current log level
	 * @return
	 */
	public int getLogLevel(){
		return logLevel;
	}

	/**
	 * set the license file to use
	 * @param value
	 */
	public void setLicenseFile(String value){
		licenseFile = value;
	}
	/**
	 * get currently used license file
	 * @return
	 */
	public String getLicenseFile(){
		return licenseFile;
	}

	/**
	 * name of RMI's server.
	 * @param value
	 */
	public void setJndiName(String value){
		jndiName = value;
	}
	/**
	 * return the java naming directory (jndi) name.
	 * @return
	 */
	public String getJndiName(){
		return jndiName;
	}

	/**
	 * set the network interface on which the LicenseServer should listen for
	 * multicast messages
	 * @param value
	 */
	public void setEth(String value){
		eth = value;
	}
	/**
	 * return the network interface used for multicast messages
	 * @return
	 */
	public String getEth(){
		return eth;
	}

	/**
	 * Set the RMI port number of the RMI server.
	 * @param value
	 */
	public void setRmiport(int value){
		rmiport = value;
	}
	/**
	 * returns RMI name server port number.
	 * @return
	 */
	public int getRmiport(){
		return rmiport;
	}

	/**
	 * set the debug mode for the LicenseServer if set to true
	 * @param value
	 */
	public void setDebug(boolean value){
		debug = value;
	}
	/**
	 * returns true if debug is activated on this LicenseServer
	 * @return
	 */
	public boolean getDebug(){
		return debug;
	}
	public void setMulticast(boolean value){
		multicast = value;
	}
	/**
	 * returns true if multicast is active. False if only rmi alone is running.
	 * @return
	 */
	public boolean getMulticast(){
		return multicast;
	}

	//---------------------------------------------------------------
	// End setters and getters
	//

	/**
	 * make LicenseServer runnable
	 */
	public void run(){
		PrintWriter logWriter;
		try {
			logWriter = new PrintWriter(new FileWriter(logFile), true);
		} catch (IOException e1) {
			logWriter = new PrintWriter(System.err, true);
		}

		try {
			// @todo: try to bind in rmi with a default specific name 
			//        zenvizo/LicenseServer and get only if errror return the
			//        previously started server's name
			if (jndiName == null) {
				InetAddress myAddr = InetAddress.getLocalHost();
				jndiName = "rmi://" + myAddr.getHostAddress();
				if (!multicast) {
					rmiport = Registry.REGISTRY_PORT;
				}
				if (rmiport != 0) {
					jndiName += ":" + rmiport;
				}
				jndiName += "/" + SERVER_JNDI_NAME;
			}
			
			File fd = new File(licenseFile);
			if(!fd.isAbsolute()){
				String zenvizoBase = System.getProperty("zenvizo.base");
				if(zenvizoBase != null){
					licenseFile = zenvizoBase+File.separator+licenseFile;
				}
			}
			
			licenseManager = new LicenseManager(licenseFile, logWriter);
			licenseMakerFactory = new LicenseMakerFactoryImpl(licenseManager);
			UnicastRemoteObject.exportObject(licenseMakerFactory, 0);

			try {
				mcs = new MulticastServer(licenseManager, jndiName, licenseManager.domain, eth, debug);
			} catch (CloneNotSupportedException e) {
				JRMI.unexportObject(licenseMakerFactory, true);
				e.printStackTrace();
				// Same effect than a RemoteException
				throw new RemoteException(e.getMessage());
			}
			catch (IOException e) {
				System.err.println("LS verify: " + e.getMessage());
				if (multicast) {
					// Rethrow IOException: This means that we have to use only multicast protocol..
					// and that the environment does not support it!
					// so Server cannot run!
					throw e;
				}
			}
			if (multicast) {
				mcs.setDaemon(true);
				mcs.start();
			}
			licenseManager.logLevel = logLevel;
			bind(jndiName);
			shutdownHook = new LicenseShutdownHook(this);
			Runtime.getRuntime().addShutdownHook(shutdownHook);

			setAvailable();
		}
		catch (Exception e) {
			e.printStackTrace(logWriter);
			// a server that could not start keeps nothing exported, so that its JVM ends
			try {
				JRMI.unexportObject(licenseMakerFactory, true);
			} catch (Exception x) {
			}
		}
	}

	/**
	 * Stop the server if it has been started to run.
	 * 
	 * <ul>
	 * <li> Stop the multicast server 
	 * <li> Remove shutdownhook to give server a chance to quit 
	 *      gracefully by itself
	 * <li> unbind the rmi name server
	 * <li> uexport the object from the RMI system
	 * </ul>
	 * You can restart it by a new call to run()
	 */
	public void stopServer(){
		try {
			// stop multicast server if any
			if(mcs != null){
				((MulticastServer)mcs).stopServer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// remove shutdownhook...
		if(shutdownHook != null)
			Runtime.getRuntime().removeShutdownHook(shutdownHook);

		// unbind the rmi name server
		try {
			unbind();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// remove object from RMI system		
		try {
			JRMI.unexportObject(licenseMakerFactory, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * create a LicenseServer, a listener (multicast or not) and start
	 * listening for requests from license clients.
	 *
	 * @param file full path of license file
	 * @param serverName jndi name of the server to publish
	 * @param pw output PrintWriter log file
	 * @param mcast turns multicat on/off (default is true)
	 * @param eth network interface if multicast is used
	 * @exception RemoteException
	 * @exception IOException
	 */
	public LicenseServer(String file, String serverName, PrintWriter pw, boolean mcast, String eth) throws RemoteException, IOException {
		//
		// Replace / by File.separatorChar, so we can make this path non OS dependant
		//
		licenseFile = file.replace('/', java.io.File.separatorChar);
		if (debug) {
			System.err.println("LicenseServer(" + licenseFile + "," + serverName + ")");
		}
		licenseManager = new LicenseManager(licenseFile, pw);
		multicast = mcast;
		debug = licenseManager.getDebug();
		jndiName = serverName;
		licenseMakerFactory = new LicenseMakerFactoryImpl(licenseManager);
		UnicastRemoteObject.exportObject(licenseMakerFactory, 0);
		try {
			mcs = new MulticastServer(licenseManager, jndiName, licenseManager.domain, eth, debug);
			mcs.setDaemon(true);
			mcs.start();
		}
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
			JRMI.unexportObject(licenseMakerFactory, true);
			// Same effect than a RemoteException
			throw new RemoteException(e.getMessage());
		}
		catch (IOException e) {
			System.err.println("LS verify: " + e.getMessage());
			if (multicast) {
				// Rethrow IOException: This means that we have to use only multicast protocol..
				// and that the environment does not support it!
				// so Server cannot run!
				throw e;
			}
		}
	}

	/**
	 * set the license server log writer
	 * @param pw
	 */
	public void setLogWriter(PrintWriter pw) {
		licenseManager.logWriter = pw;
	}

	public void setAvailable() {
		this.available = true;
	}

	protected void finalize() {
		System.err.println("LicenseServer.finalize");
	}

	public static void main(String args[]) throws Exception {
		String logName = "license_log.xml";
		String fileName = "license.xml";
		int rmiPort = Registry.REGISTRY_PORT;
		int logLevel = 0;
		String eth = "";
		boolean mcast = true;
		boolean dbg = false;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-?")) {
				System.err.println("usage : LicenseServer [-f license_file]" + "[-l log_level]" + "[-L logFileName]" + "[-p rmiPort]" + "[-i interface]" + "[-u]");
				return;
			} else if (args[i].equals("-f") && i < args.length - 1) {
				fileName = args[++i];
			} else if (args[i].equals("-l") && i < args.length - 1) {
				try {
					logLevel = Integer.parseInt(args[++i]);
				} catch (Exception e) {
				}
			} else if (args[i].equals("-L") && i < args.length - 1) {
				logName = args[++i];
			} else if (args[i].equals("-p") && i < args.length - 1) {
				try {
					rmiPort = Integer.parseInt(args[++i]);
				} catch (Exception e) {
				}
			} else if (args[i].equals("-i") && i < args.length - 1) {
				eth = args[++i];
			} else if (args[i].equals("-u")) {
				mcast = false;
			} else if (args[i].equals("-d")) {
				dbg = true;
			}
		}// end for args

		LicenseServer server = new LicenseServer();
		server.setLogFile(logName);
		server.setLogLevel(logLevel);
		server.setLicenseFile(fileName);
		server.setEth(eth);
		server.setRmiport(rmiPort);
		server.setDebug(dbg);
		server.setMulticast(mcast);
		server.run();
	}

	/**
	 * unbind the Registry.
	 */
	public void unbind() {
		try {
			if (registry != null) {
				registry.unbind(jndiName);
			}
		} catch (Exception x) {
		}
	}

	/**
	 * bind the url, to the LicenseMakerFactoryImpl using the given registry.
	 * @param url the server's RMI URL
	 * @param reg the RMI registry
	 * @exception Exception
	 */
	public void bind(String url, Registry reg) throws Exception {
		serverUrl = url;
		registry = reg;
		registry.bind(url, licenseMakerFactory);
		String displayName = jndiName;
		serverUrl = displayName;
		if (licenseManager.domain != null && licenseManager.domain.length() > 0) {
			displayName += " (" + licenseManager.domain + ")";
		}
		licenseManager.log("start", "license.server", "name", displayName);
		if (debug) {
			System.out.println("License Bind: [" + jndiName + "] bound in registry");
		}
		jndiName = url;
	}

	/**
	 * bind the url, to the LicenseMakerFactoryImpl using the given registry.
	 * The registry will allow other client to get access to the LS.
	 * 
	 * @param url the server's RMI URL
	 * @exception Exception
	 */
	public void bind(String url) throws Exception {
		if (!multicast) {
			try {
				URLParser up = new URLParser(url);
				if (up.getPort() > 0 && up.getPort() != Registry.REGISTRY_PORT) {
					System.err.println("LicenseServer: using no multicast forces LicenseServer to use port 1099...");
				}
			} 
			catch (Exception e) {
			}
			url = "rmi://localhost:1099/" + SERVER_JNDI_NAME;
		}
		serverUrl = url;
		URLParser parsed = new URLParser(url);
		int rmiRegistryPort = Registry.REGISTRY_PORT;
		if (parsed.getPort() > 0)
			rmiRegistryPort = parsed.getPort();
		String host = parsed.getHost();
		try {
			registry = LocateRegistry.getRegistry(host, rmiRegistryPort);
			registry.list();
		}
		catch (Exception e) {
			// Cannot locate any RMI Registry -> Start ours
			registry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		String realUrl = "rmi://" + host + ":" + rmiRegistryPort + "/" + parsed.getFile();
		try {
			registry.bind(parsed.getFile(), licenseMakerFactory);
		}
		catch (AlreadyBoundException e) {
			// Remap exception
			throw new AlreadyBoundException(realUrl);
		}
		jndiName = parsed.getFile();
		licenseManager.log("start", "license.server", "name", parsed.toString());
		if (debug) {
			System.err.println("License Bind: [" + jndiName + "] bound in registry");
		}
	}

	/**
	 * get return the binded URL or null if not bound.
	 * @return
	 */
	public String getUrl() {
		return serverUrl;
	}

	/**
	 * reload the in-memroy licences.
	 */
	public void reload() {
		try {
			licenseManager.updateLicenses();
			licenseManager.removeDeletedLicense();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * compute a license. Usefull to check if a license is OK or not.
	 * @param licensor
	 * @param product
	 * @param user
	 * @param duration
	 * @param date
	 * @return
	 * @throws IllegalArgumentException
	 */
	public static License compute(String licensor, String product, String user, int duration, String date) throws IllegalArgumentException {
		return (LicenseManager.compute(licensor, product, user, duration, date));
	}
	
}
