/*
 * Tests the client side. It covers finding a server by multicast and the message once the server
 * stops, and the refusals of temporary licences read from properties. It also covers the unchecked
 * client, and the parsing and display of the management info. INFO has the layout that the
 * server's getInfo builds: the host, a tab, then categories joined by '|' and names by '^', each
 * name written as used-ready-max-validity.
 */
package zenvizo.license.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenvizo.license.TestFiles.client;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.license.TestFiles;
import zenvizo.license.server.LicenseServer;
import zenvizo.util.Cipher;

class LicenseClientTest {
	/**
	 * The second category has an empty name, so display must still print it and getInfo must still
	 * find APPLI.ANY in it; a validity of Long.MAX_VALUE shows as permanent.
	 */
	static final String INFO = "127.0.0.1\tCAT=APPLI.ONE:1-0-1-" + Long.MAX_VALUE + "^APPLI.TWO:0-2-2-4102401600000|=APPLI.ANY:0-0-3-"
			+ Long.MAX_VALUE;

	@Test
	void multicastDiscovery(@TempDir Path dir) throws Exception {
		File file = TestFiles.licenseFile(dir.resolve("license.xml").toFile(), 2345,
				LicenseServer.compute("127.0.0.1", "CAT", "ONE", 1, "--/--/--"));
		Thread.sleep(5);
		LicenseServer server = new LicenseServer(file.getPath(), "rmi://127.0.0.1:1099/zenvizo/LicenseServer",
				new PrintWriter(new StringWriter()), true, "");
		server.bind("rmi://127.0.0.1:1099/zenvizo/LicenseServer");
		// With no -url, the client has to reach the server through the multicast port 2345 that
		// the licence file sets.
		String out = client("-c", "CAT", "-t", "APPLI.ONE", "-to", "3", "-b", "0");
		assertTrue(out.startsWith("License OK ("), out);
		server.stopServer();

		// Once stopServer has run nothing answers, and the client prints a not-found message
		// instead of throwing.
		out = client("-c", "CAT", "-t", "APPLI.ONE", "-to", "1");
		assertEquals("Zenvizo License Server not found for category 'CAT' using Multicast", out.trim());
	}

	@Test
	void temporaryLicenceRefusals() {
		Properties p = new Properties();
		// A missing licence property and a text that is no cipher text both end as
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> LicenseClientImpl.readProp(p));
		p.setProperty("license", "not a licence");
		assertThrows(IllegalArgumentException.class, () -> LicenseClientImpl.readProp(p));
		p.setProperty("productId", "P1");
		// The licence is crypted with productId as seed so that readProp can read it; this text
		// and the next one each draw one of the two refusal messages.
		p.setProperty("license", Cipher.crypt("P1", "200101:200102:5"));
		assertEquals("License expired...", assertThrows(IllegalArgumentException.class, () -> LicenseClientImpl.readProp(p)).getMessage());
		p.setProperty("license", Cipher.crypt("P1", "451231:461231:5"));
		assertEquals("License : back to the future...",
				assertThrows(IllegalArgumentException.class, () -> LicenseClientImpl.readProp(p)).getMessage());

		Properties d = new Properties();
		assertEquals("License : no domain found...",
				assertThrows(IllegalArgumentException.class, () -> LicenseClientImpl.readPropUsingDomain(d)).getMessage());
		// In the domain variant, the domain is crypted under the fixed seed "wl2" and then serves
		// as the seed of enterprise-license.
		d.setProperty("crypted", Cipher.crypt("wl2", "D1"));
		d.setProperty("enterprise-license", Cipher.crypt("D1", "200101:200102:5"));
		assertEquals("License expired...",
				assertThrows(IllegalArgumentException.class, () -> LicenseClientImpl.readPropUsingDomain(d)).getMessage());
		d.setProperty("enterprise-license", Cipher.crypt("D1", "451231:461231:5"));
		assertEquals("License : back to the future...",
				assertThrows(IllegalArgumentException.class, () -> LicenseClientImpl.readPropUsingDomain(d)).getMessage());
	}

	@Test
	void uncheckedClientReturnsItsType() throws Exception {
		LicenseClient lc = new UncheckedLicenseClient("CAT.APPLI.ONE");
		lc.connect();
		// The unchecked client answers a request with the type it was built with.
		assertEquals("CAT.APPLI.ONE", lc.request(0));
	}

	@Test
	void displayAndGetInfo() {
		String s = LicenseClientImpl.display(INFO);
		assertTrue(s.contains("\tHost Address : 127.0.0.1"), s);
		assertTrue(s.contains("\tCategorie 'CAT' :"), s);
		assertTrue(s.contains("\t\tAPPLI.ONE           1      0      1  permanent  "), s);
		assertTrue(s.contains("\t\tAPPLI.TWO           0      2      2  2099/12/31  "), s);
		assertTrue(s.contains("\tCategorie '' :"), s);
		assertEquals("1", LicenseClientImpl.getInfo(INFO, "APPLI.ONE", "used"));
		assertEquals("2", LicenseClientImpl.getInfo(INFO, "APPLI.TWO", "ready"));
		assertEquals("3", LicenseClientImpl.getInfo(INFO, "APPLI.ANY", "max"));
		// The date field gives the stored validity in milliseconds as it stands, and an unknown
		// name gives null.
		assertEquals("4102401600000", LicenseClientImpl.getInfo(INFO, "APPLI.TWO", "date"));
		assertNull(LicenseClientImpl.getInfo(INFO, "APPLI.NONE", "used"));
	}
}
