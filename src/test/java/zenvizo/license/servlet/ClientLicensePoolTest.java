/*
 * Tests ClientLicensePool against a ServletLicenseManager that holds one two-seat licence. A
 * client taken with an ask array raises the licence's used count to one. A ping array carrying
 * that client's last request returns the same client. Once the lease period passes with no further
 * pings, the client is dropped and its seat is returned. Pinging with the same oid afterwards
 * yields null.
 */
package zenvizo.license.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import zenvizo.license.License;
import zenvizo.license.client.LicenseClient;
import zenvizo.license.server.LicensePool;
import zenvizo.license.server.LicenseServer;

class ClientLicensePoolTest {

	@Test
	void findsAClientByItsOidAndDestroysOneWhoseLeaseRanOut() throws Exception {
		ServletLicenseManager manager = new ServletLicenseManager();
		manager.setSeed("127.0.0.1:8080");
		License l = LicenseServer.compute("127.0.0.1:8080", "CAT", "NAME", 2, "--/--/--");
		Thread.sleep(5);
		manager.addLicense("CAT:APPLI.NAME:2:--/--/--:" + l.getCipher());
		// The licence pool is reached through licenseList, a map from type to a map from licence
		// name to LicensePool, so its counts can be checked directly.
		LicensePool licenses = (LicensePool) ((java.util.Map) manager.licenseList.get("CAT")).get("APPLI.NAME");

		ClientLicensePool pool = new ClientLicensePool("test");
		pool.startLeaseManager(1000);
		Object[] ask = { "CAT", "APPLI.NAME", Integer.valueOf(1000), manager, "127.0.0.1", Long.valueOf(-1) };
		LicenseClient client = (LicenseClient) pool.getSession(ask);
		pool.setAvailable(client);
		assertEquals(1, licenses.getUsedCount());

		// a ping: the oid finds its client
		Object[] ping = { client.getLastRequest(), Long.valueOf(0) };
		assertSame(client, pool.getSession(ping));
		pool.setAvailable(client);

		// no more pings: the lease runs out and the licence goes back
		Thread.sleep(2000);
		assertEquals(0, pool.getReadyCount());
		assertEquals(0, licenses.getUsedCount());
		assertEquals(1, licenses.getReadyCount());
		// an oid the pool no longer knows starts nothing and is kept nowhere
		assertNull(pool.getSession(ping));
		pool.setAvailable(null);
		assertEquals(0, pool.getReadyCount());
	}
}
