package zenvizo.license.server;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.util.StringParser;

/**
 * 
 * This class will listen for multicast only mode to allow NO RMI troubles
 * when using zenvizo license package.
 * 
 * @todo if another LicenseServer is started with multicast - raise an 
 *       exception to stop it.
 */
public class MulticastServer extends Thread {
	
	private static final int DEFAULT_INIT_TO = 20000;
	private String multiCastAddress = "230.0.0.1";
	private int multiCastPort = 2345;
 	// Frequency in millis
	private int    multiCastFrequency = 20000;

	private DatagramPacket msgrcv;
	private DatagramPacket msgsnd;
	private InetAddress group;
	
	private byte buf[];
	
	private String licenseAddress;
	
	private MulticastSocket multicastSocket;
	
	long    startedTime; // time from epoch when server booted	
	String  serverAddress; // the server address
	String  serverId; // the full server id long#jndiname#serveraddr#domain

	String	jndiName;
	String	domain;
	boolean 	_debug_ = false;

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss:SSS");
	
	
	
	boolean receivedCloneNotSupportedException = false;
	
	boolean serve = true;	

	public MulticastServer(LicenseManager licenseManager, String jndiName, String domain, String eth, boolean dbg) 
	throws IOException, CloneNotSupportedException {
		super("MulticastServer");
		
		_debug_ = dbg;
		
		try {
			if (licenseManager.getLicenseServerConfig()!=null) {
				
	  			if(licenseManager.getLicenseServerConfig().getMulticastAddress() != null){
	  				multiCastAddress = licenseManager.getLicenseServerConfig().getMulticastAddress();
	  			}
	  			
	  			if(licenseManager.getLicenseServerConfig().getMulticastPort() != 0){
	  				multiCastPort = licenseManager.getLicenseServerConfig().getMulticastPort();
	  			}
	  			
	  			if(licenseManager.getLicenseServerConfig().getMulticastFrequency() != 0){
	  				multiCastFrequency = licenseManager.getLicenseServerConfig().getMulticastFrequency();
	  			}
			}
		} catch (Exception ignore) {
		}
		
		this.jndiName 	= jndiName;
		this.domain 	= domain;
		
		startedTime 	= System.currentTimeMillis();	
		serverAddress 	= InetAddress.getLocalHost().getHostAddress();
		
		StringBuffer sb = new StringBuffer(Long.toString(startedTime, 16).toUpperCase());
		sb.append("#");
		sb.append(jndiName);
		sb.append("#");
		sb.append(serverAddress);
		sb.append("#");
		sb.append(domain);
		serverId 	= sb.toString();
		serverIdBytes = serverId.getBytes();
					
		if (_debug_)
			System.err.println("MCS: Starting on " + multiCastAddress + ":" + multiCastPort + " serverId=" + serverId);
		//declare socket for receiving data
		multicastSocket = new MulticastSocket(multiCastPort);
		multicastSocket.setSoTimeout(DEFAULT_INIT_TO);

		// Allocate a non default interface if called for
		if (eth != null && eth.length() > 0) {
			multicastSocket.setInterface(InetAddress.getByName(eth));
		}
		//get a multicast group address
		group = InetAddress.getByName(multiCastAddress);
		//join the multicast group
		multicastSocket.joinGroup(group);
		
		//
		// Initialisation
		//
		sendFrame("Init");
		if (!readExternal(3000)) {
			// Here we should  be able to ride out an RMI connection... LicenseServer only for local host
			// dont consider  "We use multicat" before we can resolve name to obtain host-address 
			throw new IOException("Multicast not active");
		}
		if (_debug_)
			System.err.println("MCS: started...");
	}

	/**
	 * set the debug mode of this multicast server ...?
	 * @todo - make debug working..
	 * @param value
	 */
	public void setDebug(boolean value){
	}
	
	
	public void run() {
		while (serve) {
			// send a request
			try {
				//create a datagram packet for sending data
				sendFrame("Ping");
				// Wait for ns  for replies
				readExternal(multiCastFrequency);
			}
			catch (java.io.IOException e) {
				if (_debug_)
					System.err.println("MCS: MulticastServer got IOException (" + e.getMessage() + ") - exiting"); 
				break;
			}
			catch (java.lang.CloneNotSupportedException e) {
				if (_debug_)
					System.err.println("MCS: MulticastServer got CloneNotSupportedException - exiting"); 
				receivedCloneNotSupportedException = true;
				break;
			}	
		}
		multicastSocket.close();
	}

	/**
	 * stop the multicast server abruptely
 	 *
	 */
	public void stopServer(){
		serve = false;
		try {
			multicastSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	byte [] serverIdBytes;
	private void sendFrame(String label) throws java.io.IOException {
		//create a datagram packet for sending data
		msgsnd = new DatagramPacket(serverIdBytes,serverIdBytes.length,group,multiCastPort);
		if (_debug_)
			System.err.println("MCS: SND " + label + " [" + serverId + "]");
		multicastSocket.send(msgsnd);
 	}
 	
 // timeout is in millis....
	boolean readExternal(int timeout) throws java.io.IOException, java.lang.CloneNotSupportedException {
		boolean hasReadSomething = false;
		// remaining time in millis
		int sockTimeout = timeout;
		multicastSocket.setSoTimeout(sockTimeout);
		long to = 0;
		boolean readSomeMore;
		do {
			readSomeMore = false;
			try {
				buf = new byte[1024];
				//create a datagram packet to receive data
				msgrcv = new DatagramPacket(buf, buf.length);
				to = System.currentTimeMillis();
				multicastSocket.receive(msgrcv);
				to = System.currentTimeMillis() - to;
				sockTimeout = (int)(sockTimeout - to);
				if (sockTimeout < 1) {
					sockTimeout = 1;
				}
				hasReadSomething = true;
				InetAddress inetAddr = msgrcv.getAddress();
				//
				String msg = new String(msgrcv.getData(), 0, msgrcv.getLength());
				if (_debug_)
					System.err.println("MCS: RCV raw [" + msg + "] in " + to + " remaining to=" + sockTimeout);
				//
				// A Bootable LicenseServer here would have to compose triplet
				// nameServer naming service - jndiName for a multi-bootable environment
				//
				int pos;
				if ((pos = msg.indexOf('#')) >= 0) {
					long st = 0;
					String remoteJndiName = null;
					String hostAddr = null;
					String remoteDomain = null;
					// Driver for parser
					StringParser sp = new StringParser(msg, '#');
					int i = 0;
					while (sp.hasMoreTokens()) {
						String token = sp.nextToken(); 
						switch(i) {
							case 0 :
									// Activation Time as Hex
									try {
										st = Long.parseLong(token, 16);
									}
									catch (NumberFormatException nfe) {
									}
							break;
							case 1 :
									// remoteJndiName
									remoteJndiName = token;
							break;
							case 2 :
									// hostAddr
									hostAddr = token;
							break;
							case 3 :
									// remoteDomain
									remoteDomain = token;
							default:
							break;
						}// end switch
						i++;
					}// end while
					if (_debug_) {
						if (st != startedTime) {
							System.err.print("MCS: notify from " + inetAddr.getHostAddress() + " domain=[" + remoteDomain + "]");
							System.err.println(" started " + sdf.format(new Date(st)));
							System.err.println("MCS: myself started at " + sdf.format(new Date(startedTime)) + " for domain=[" + domain + "]");
						}
					}
					if (hostAddr == null || !hostAddr.equals(serverAddress)) {
						multicastSocket.setSoTimeout(sockTimeout);
						readSomeMore = true;
						continue;
					}	
					// Throw CloneNotSupportedException to signal InitServer that he
					// wont be allowed to bind to server port
					if (st < startedTime) {
						if (domain.equals(remoteDomain)){
							throw new CloneNotSupportedException(msg + ": Zenvizo License server already started for this host");
						} else {
							// ok for this domain
						}
					}
					if (!jndiName.equals(remoteJndiName)) {
						//
						// Only answer when fron another naming Service at same host
						//
						if (domain.equals(remoteDomain)) {
							sendFrame("Reply");
						}
					}
					multicastSocket.setSoTimeout(sockTimeout);
					readSomeMore = true;
				}
				else {
					if (_debug_)
							System.err.println("MCS: RECEIVED [" + msg + "] from " + inetAddr.getHostAddress());
				}
			}
			catch (InterruptedIOException iio) {
				if (_debug_)
					System.err.println("MCS: InterruptedIOException " + iio.getMessage() + " (" + (System.currentTimeMillis() - to) + ")");
			}
		}
		while (readSomeMore);
		return hasReadSomething;
	}// end readExternal
}
