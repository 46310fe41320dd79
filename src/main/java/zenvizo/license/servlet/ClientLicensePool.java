package zenvizo.license.servlet;

import zenvizo.license.client.LicenseClient;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.manager.AbstractPool;
import zenvizo.manager.LeaseManager;

public class ClientLicensePool extends AbstractPool {
	boolean debug = false;
	
	ClientLicensePool(String key) {
		setKey(key);
	}
	
	void setDebug(boolean enabled) { debug = enabled; }
	
	/**
	 * Start un leaseManager pour effacer automatiquement les licences.
	 * @param to timeout to use
	 */
	void startLeaseManager(int to) {
		if (debug) System.err.println("ClientLicensePool.startLeaseManager");
		LeaseManager lm = new LeaseManager();
		lm.start();
		setLeaseManager(lm);
		setLease(to);
	}
	
	public synchronized Object matchSession(Object[] args) throws Exception {
		
		ContainerString key = new ContainerString((String)args[0]); // sessionId

		return available.get(key);
		
	}
	
	
	public synchronized Object startSession( String id, Object[] args) throws Exception {
		
		// Only a six-element array is accepted; any other length yields null and no client is
		// created.
		if (args.length != 6)
			return null;
		
		LicenseClient lc = null;

		String categorie = (String)args[0];
		String type = (String)args[1];
		int to = ((Integer)args[2]).intValue();
		
		if (args[3] instanceof java.lang.String) {
			
			String jndiName = (String)args[3];
			// An empty JNDI name falls back to the constructor that takes the timeout.
			if (jndiName.length() != 0)
				lc = new LicenseClientImpl( categorie, type, jndiName, false);
			else
				lc = new LicenseClientImpl( categorie, type, to, false);

			lc.connect();
			// This path passes the timeout multiplied by 1000 (30 becomes 30000), while the
			// servlet path passes it unchanged.
			lc.request( to*1000);
		}
		else if (args[3] instanceof ServletLicenseManager) {
			
			lc = new ServletLicenseClient( (ServletLicenseManager)args[3], categorie, type, to, (String)args[4], debug);
			lc.request( to); 
		}
		
		// Null when args[3] is neither a String nor a ServletLicenseManager.
		return lc;
	}
	


	/**
	 * Trouve le timeout dans les arguments de la requete recue
	 * @param args tableau d'arguments de la requete
	 * @return le timeout de session
	 */
	public long getInstanceTimeout(Object[] args) { return ((Long)args[args.length-1]).longValue(); }


	/**
	 * Libere une License
	 * @param o object client a detruire
	 * @throws ClassCastException si la class de l'object passe en parametre n'est pas connnue
	 */
	public void destroy( Object o) {

		if (debug) System.err.println("ClientLicensePool.destroy "+o.toString());
		
		LicenseClient lc = (LicenseClient)o;
		lc.free( lc.getLastRequest());
	}



	/** Suppression des objects controles */
	public boolean removeObject( String o) {

		boolean freed = false;
		
		if (debug) System.err.println("ClientLicensePool.removeObject: o=["+o+"]");
			
		if (debug) System.err.println("\tall="+all);

		ContainerString key = new ContainerString(o);
		// Looks in all, not only available, so a leased client is freed too.
		LicenseClient lc = (LicenseClient)all.get(key);
		
		if (debug) System.err.println("ClientLicensePool.removeObject: lc="+lc);
		if (lc != null) {
			lc.free( lc.getLastRequest());
			freed = true;
		}

		// The key is removed even when no client was found.
		remove( key);
		
		return freed;
	}

	

}
