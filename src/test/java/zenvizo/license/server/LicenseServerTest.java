/*
 * Starts the server as a separate java process from target/classes, with -f, -u and -L, in a
 * temporary directory. The tests drive it through the client command line and through direct RMI
 * calls. All tests share this one process. Its log is read again and again until it names the
 * bound server. The tests then check which licences were bound, the grant and free of licences,
 * the refusals, the management table and the customer id.
 */
package zenvizo.license.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenvizo.license.TestFiles.client;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.license.LicenseException;
import zenvizo.license.TestFiles;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.license.client.LicenseMakerFactory;
import zenvizo.util.Cipher;

/**
 * The server started as a user starts it, with -u, and the client command line against it.
 */
class LicenseServerTest {
	static final String URL = "rmi://localhost:1099/";
	@TempDir
	static Path dir;
	static Process server;
	static String log;

	@BeforeAll
	static void startServer() throws Exception {
		TestFiles.licenseFile(dir.resolve("license.xml").toFile(), 2345,
				LicenseServer.compute("127.0.0.1", "CAT", "ONE", 1, "--/--/--"),
				LicenseServer.compute("127.0.0.1", "CAT", "TWO", 2, "31/12/2099"),
				LicenseServer.compute("10.20.30.40", "CAT", "OTHERHOST", 2, "--/--/--"),
				LicenseServer.compute("127.0.0.1", "CAT", "EXPIRED", 2, "01/01/2020"));
		Thread.sleep(5);
		server = start("log.xml");
		// Reads the log up to 100 times, 200 ms apart (about 20 s), and stops once the bound name
		// appears.
		for (int i = 0; i < 100 && (log == null || !log.contains("zenvizo/LicenseServer")); i++) {
			Thread.sleep(200);
			log = dir.resolve("log.xml").toFile().exists() ? Files.readString(dir.resolve("log.xml")) : null;
		}
	}

	static Process start(String log) throws Exception {
		// The child runs with the temporary directory as its working directory, so license.xml and
		// the log name resolve there; its output goes to the log name plus ".out".
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath(),
				"zenvizo.license.server.LicenseServer", "-f", "license.xml", "-u", "-L", log)
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve(log + ".out").toFile()).start();
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	@Test
	void startWritesTheValidLicencesToTheLogAndBinds() {
		assertTrue(log.contains("<bound>CAT-APPLI.ONE 1 users validity: permanent</bound>"), log);
		assertTrue(log.contains("<bound>CAT-APPLI.TWO 2 users validity: 2099/12/31</bound>"), log);
		// made for another host, or expired: left out
		assertFalse(log.contains("<bound>CAT-APPLI.OTHERHOST"), log);
		assertFalse(log.contains("<bound>CAT-APPLI.EXPIRED"), log);
		assertTrue(log.contains("<name>rmi://localhost:1099/zenvizo/LicenseServer</name>"), log);
	}

	@Test
	void aSecondServerThatCannotBindEnds() throws Exception {
		Process second = start("log2.xml");
		// The second process has to end by itself within 30 s because it cannot bind the name that
		// the first one holds, and the first one must still grant afterwards.
		assertTrue(second.waitFor(30, TimeUnit.SECONDS));
		assertTrue(Files.readString(dir.resolve("log2.xml")).contains("AlreadyBoundException"));
		assertTrue(client("-url", URL, "-c", "CAT", "-t", "APPLI.ONE", "-b", "0").startsWith("License OK"));
	}

	@Test
	void licenceOverRmiIsGrantedHeldAndFreed() throws Exception {
		// A type given in lowercase still gets a licence of APPLI.TWO, and after Done the
		// management info shows none of them used.
		String out = client("-url", URL, "-c", "CAT", "-t", "appli.two", "-b", "1");
		assertTrue(out.startsWith("License OK ("), out);
		assertTrue(out.endsWith("Done" + System.lineSeparator()), out);
		assertEquals("0", LicenseClientImpl.getInfo(info(), "APPLI.TWO", "used"));
	}

	@Test
	void refusals() throws Exception {
		LicenseException e = assertThrows(LicenseException.class, () -> client("-url", URL, "-c", "CAT", "-t", "APPLI.NONE"));
		assertEquals("no-license", e.getMessage());
		e = assertThrows(LicenseException.class, () -> client("-url", URL, "-c", "DOG", "-t", "APPLI.ONE"));
		assertEquals("no-license", e.getMessage());

		LicenseClientImpl holder = new LicenseClientImpl("CAT", "APPLI.ONE", URL + "zenvizo/LicenseServer", false);
		holder.connect();
		// The holder keeps the only APPLI.ONE licence, so any other request meets the maximum of 1
		// and gets no-more-license until the holder frees it with its oid.
		String oid = holder.request(1000);
		e = assertThrows(LicenseException.class, () -> client("-url", URL, "-c", "CAT", "-t", "APPLI.ONE"));
		assertEquals("no-more-license", e.getMessage());
		holder.free(oid);
		assertTrue(client("-url", URL, "-c", "CAT", "-t", "APPLI.ONE", "-b", "0").startsWith("License OK"));

		// a category that the client did not make
		LicenseMakerFactory factory = (LicenseMakerFactory) Naming.lookup(URL + "zenvizo/LicenseServer");
		// The category is crypted without the prefix that getLicense checks for, so the server
		// answers fake-license.
		e = assertThrows(LicenseException.class, () -> factory.create().getLicense(Cipher.crypt("127.0.0.1", "CAT"),
				Cipher.crypt("127.0.0.1", "APPLI.ONE"), 1000, System.currentTimeMillis()));
		assertEquals("fake-license", e.getMessage());
	}

	@Test
	void managementInfoTable() throws Exception {
		String out = client("-url", URL);
		assertTrue(out.contains("Host Address : 127.0.0.1"), out);
		assertTrue(out.contains("Categorie 'CAT' :"), out);
		// Used must be 0 because every earlier grant was freed; the ready count is whatever the
		// pool keeps, so any digit matches.
		assertTrue(out.matches("(?s).*APPLI\\.ONE +0 +\\d +1  permanent.*"), out);
		assertTrue(out.matches("(?s).*APPLI\\.TWO +0 +\\d +2  2099/12/31.*"), out);
		assertFalse(out.contains("EXPIRED"), out);
	}

	@Test
	void customerId() throws Exception {
		String out = client("-url", URL, "-t", "_customerId_", "-b", "0");
		// The _customerId_ type returns the customer id of the licence file in place of an oid.
		assertTrue(out.startsWith("License OK (CUSTOMER-7)"), out);
	}

	static String info() throws Exception {
		// The _mgmt_license_ type with an empty category returns the management info string in
		// place of an oid.
		LicenseClientImpl lc = new LicenseClientImpl("", "_mgmt_license_", URL + "zenvizo/LicenseServer", false);
		lc.connect();
		return lc.request(1000);
	}
}
