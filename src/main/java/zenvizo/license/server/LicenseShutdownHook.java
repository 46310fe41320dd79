package zenvizo.license.server;

import java.rmi.Naming;

/**
 *  Implements a shutdown hook, that will give a chance to unbind
 *  the service in the rmi registry.
 *  
 */
class LicenseShutdownHook extends Thread {

	LicenseServer ls;
	
	LicenseShutdownHook(LicenseServer server){
		ls = server;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		System.err.println("START LicenseShutdownHook");
		if(ls.available){
			try {
				Naming.unbind(LicenseServer.SERVER_JNDI_NAME);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
