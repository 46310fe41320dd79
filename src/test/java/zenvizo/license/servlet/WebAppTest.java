/*
 * Runs the web app in Jetty on port 8080 from a copy in a temporary folder, then drives it through
 * licence clients and plain HTTP. Each test first calls start, which copies the web app, rewrites
 * web.xml, appends licence lines to license.dat and starts the server. After each test, stop shuts
 * the server down. The tests cover a lease kept alive by pings, expiry of a silent client, the
 * HTML pages, a reload that keeps usage, and the proxy to an RMI server.
 */
package zenvizo.license.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenvizo.license.TestFiles.client;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.license.License;
import zenvizo.license.TestFiles;
import zenvizo.license.client.HttpClient;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.license.server.LicenseServer;
import zenvizo.util.Cipher;

/**
 * The web app in Jetty 9.4 with its web.xml, from a copy of src/main/webapp.
 */
class WebAppTest {
	/**
	 * Both URLs point to the port that start binds Jetty to.
	 */
	static final String LICENSE = "http://localhost:8080/license";
	static final String PROXY = "http://localhost:8080/proxy";
	@TempDir
	Path dir;
	Server jetty;
	WebAppContext webapp;

	void start(int keepAlive, String... licenses) throws Exception {
		// Clears any jbmgr value set earlier in the same JVM so the web app does not see it.
		System.clearProperty("jbmgr");
		Path source = Path.of("src/main/webapp");
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk yields each directory before its contents, so every folder is copied, as
			// an empty directory, before the files inside it.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, dir.resolve("webapp").resolve(source.relativize(p).toString()));
			}
		}
		Path webXml = dir.resolve("webapp/WEB-INF/web.xml");
		// Every occurrence of 120000 in web.xml is replaced by keepAlive, for example 2000 or
		// 4000.
		Files.writeString(webXml, Files.readString(webXml).replace("120000", Integer.toString(keepAlive)));
		// The lines are joined with newlines and appended to the copied license.dat; with no lines
		// the join is empty and the file is unchanged.
		Files.write(dir.resolve("webapp/license.dat"), String.join("\n", licenses).getBytes(), StandardOpenOption.APPEND);
		Thread.sleep(5);
		jetty = new Server(8080);
		webapp = new WebAppContext(dir.resolve("webapp").toString(), "/");
		webapp.setExtraClasspath(new File("target/classes").getAbsolutePath());
		jetty.setHandler(webapp);
		jetty.start();
	}

	@AfterEach
	void stop() throws Exception {
		jetty.stop();
	}

	static String line(String type, String name, int max) {
		License l = LicenseServer.compute("127.0.0.1:8080", type, name, max, "--/--/--");
		return type + ":" + l.getName() + ":" + max + ":--/--/--:" + l.getCipher();
	}

	/**
	 * Asks for _mgmt_license_ with an empty type; the returned string is the info text that
	 * getInfo and display read.
	 */
	static String info(String url) throws Exception {
		return new LicenseClientImpl("", "_mgmt_license_", url, false).request(1000);
	}

	/**
	 * Reads the info every 100 ms, up to 50 times (about five seconds), until the column equals
	 * expected. It returns the last value read, so a timeout shows up as a failed assertEquals.
	 */
	static String info(String url, String name, String column, String expected) throws Exception {
		String value = null;
		for (int i = 0; i < 50 && !expected.equals(value); i++) {
			Thread.sleep(100);
			value = LicenseClientImpl.getInfo(info(url), name, column);
		}
		return value;
	}

	/**
	 * Setting doOutput turns the request into a POST; with a null body it stays a GET. The whole
	 * reply is decoded as UTF-8.
	 */
	static String http(String url, String contentType, String body, String language) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("Accept-Language", language);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void licenceOverHttpKeptAliveByPings() throws Exception {
		start(2000, line("CAT", "NAME", 2));
		String out = client("-url", LICENSE, "-c", "CAT", "-t", "APPLI.NAME", "-b", "1");
		assertTrue(out.startsWith("License OK ("), out);
		assertTrue(out.endsWith("Done" + System.lineSeparator()), out);
		assertEquals("0", info(LICENSE, "APPLI.NAME", "used", "0"));
		assertTrue(LicenseClientImpl.display(info(LICENSE)).contains("Host Address : 127.0.0.1:8080"));

		LicenseClientImpl lc = new LicenseClientImpl("CAT", "APPLI.NAME", LICENSE, false);
		String oid = lc.request(1000);
		Thread.sleep(4000); // twice the keep-alive: only the pings keep the licence
		// Still 1 after twice the keep-alive, so the lease was renewed by the client's pings.
		assertEquals("1", LicenseClientImpl.getInfo(info(LICENSE), "APPLI.NAME", "used"));
		lc.free(oid);
		assertEquals("0", info(LICENSE, "APPLI.NAME", "used", "0"));
	}

	@Test
	void keepAliveExpiresAClientThatStopsPinging() throws Exception {
		start(2000, line("CAT", "NAME", 2));
		String seed = Long.toString(System.currentTimeMillis());
		// Sends a raw ASK that takes a licence and never pings; after the 2000 ms sleep the poll
		// allows about five more seconds for the lease to end.
		new HttpClient(new URL(LICENSE), "ASK:" + Cipher.crypt("127.0.0.1", "JBPCAT") + ":" + Cipher.crypt("127.0.0.1", "APPLI.NAME")
				+ ":1000:" + seed, seed, false);
		assertEquals("1", LicenseClientImpl.getInfo(info(LICENSE), "APPLI.NAME", "used"));
		Thread.sleep(2000);
		assertEquals("0", info(LICENSE, "APPLI.NAME", "used", "0"));
	}

	@Test
	void pages() throws Exception {
		start(2000, line("CAT", "NAME", 2));
		// Accept-Language selects the page text; fr-FR is expected to give the same French page as
		// fr.
		assertTrue(http(LICENSE, null, null, "en").contains("Zenvizo License Server Information"));
		assertTrue(http(LICENSE, null, null, "fr").contains("Informations sur le serveur de licences Zenvizo"));
		assertTrue(http(LICENSE, null, null, "fr-FR").contains("Informations sur le serveur de licences Zenvizo"));
		String form = "application/x-www-form-urlencoded";
		String page = http(LICENSE, form, "INFO=INFO", "en");
		assertTrue(page.contains("<tr><td><b>APPLI.NAME</b></td><td align=right>0</td><td align=right>0</td><td align=right>2</td>"), page);
		page = http(LICENSE, form, "ADD=x", "en");
		assertTrue(page.contains("<textarea rows=20 cols=80 name=VAL class=xSmall># One licence a line"), page);
		// The first 22 characters, CAT:APPLI.NAME:2:--/--, stop before the cipher.
		assertTrue(page.contains(line("CAT", "NAME", 2).substring(0, 22)), page);

		String added = line("DOG", "NEW", 3);
		// Posts one valid line and one line with a made-up cipher. The update succeeds, lists the
		// bad line as invalid, shows APPLI.NEW with max 3, and writes the valid line at the start
		// of license.dat.
		page = http(LICENSE, form, "ADDLIC=x&VAL=" + URLEncoder.encode(added + "\nDOG:APPLI.BAD:1:--/--/--:00ff\n", "UTF-8"), "en");
		assertTrue(page.contains("Zenvizo license servlet successfully updated"), page);
		assertTrue(page.contains("<li>Invalid license : DOG:APPLI.BAD:1:--/--/--:00ff"), page);
		assertTrue(page.contains("<tr><td><b>APPLI.NEW</b></td><td align=right>0</td><td align=right>0</td><td align=right>3</td>"), page);
		assertTrue(Files.readString(dir.resolve("webapp/license.dat")).startsWith(added));
	}

	@Test
	void usageSurvivesAReload() throws Exception {
		// The 4000 ms keep-alive is longer than the 3000 ms wait below.
		start(4000, line("CAT", "NAME", 2));
		LicenseClientImpl lc = new LicenseClientImpl("CAT", "APPLI.NAME", LICENSE, false);
		String oid = lc.request(1000);
		// Restarts the web app context while the client still holds its oid.
		webapp.stop();
		webapp.start();
		Thread.sleep(3000); // a ping with the oid from before the reload
		// the licence still held counts: one left of two
		assertEquals("1", LicenseClientImpl.getInfo(info(LICENSE), "APPLI.NAME", "max"));
		lc.free(oid);
		// Once the licence is freed, the poll waits for max to read 2 again.
		assertEquals("2", info(LICENSE, "APPLI.NAME", "max", "2"));
		// both licences can be taken again
		LicenseClientImpl first = new LicenseClientImpl("CAT", "APPLI.NAME", LICENSE, false);
		LicenseClientImpl second = new LicenseClientImpl("CAT", "APPLI.NAME", LICENSE, false);
		String firstOid = first.request(1000);
		second.free(second.request(1000));
		first.free(firstOid);
	}

	@Test
	void proxyForwardsToTheRmiServer() throws Exception {
		File file = TestFiles.licenseFile(dir.resolve("license.xml").toFile(), 2345,
				LicenseServer.compute("127.0.0.1", "CAT", "ONE", 1, "--/--/--"));
		Thread.sleep(5);
		String url = "rmi://localhost:1099/zenvizo/LicenseServer";
		LicenseServer server = new LicenseServer(file.getPath(), url, new PrintWriter(new StringWriter()), false, "");
		server.bind(url);
		// No licence lines are appended here; requests to the proxy URL go to the RMI server bound
		// above.
		start(2000);

		String out = client("-url", PROXY, "-c", "CAT", "-t", "APPLI.ONE", "-b", "0");
		assertTrue(out.startsWith("License OK ("), out);
		String info = info(PROXY);
		// The info reached through the proxy begins with the RMI server's host and its
		// CAT=APPLI.ONE licence.
		assertTrue(info.startsWith("127.0.0.1\tCAT=APPLI.ONE:"), info);
		assertEquals("0", LicenseClientImpl.getInfo(info, "APPLI.ONE", "used"));

		LicenseClientImpl lc = new LicenseClientImpl("CAT", "APPLI.ONE", PROXY, false);
		String oid = lc.request(1000);
		assertEquals("1", LicenseClientImpl.getInfo(info(PROXY), "APPLI.ONE", "used"));
		// An octet-stream POST of the oid, or of an unknown string, is answered with the same
		// text.
		assertEquals(oid, http(PROXY, "application/octet-stream", oid, "en"));
		assertEquals("unknown", http(PROXY, "application/octet-stream", "unknown", "en"));
		lc.free(oid);
		assertEquals("0", LicenseClientImpl.getInfo(info(PROXY), "APPLI.ONE", "used"));
		// Only the RMI server is stopped here; Jetty is stopped by stop after the test.
		server.stopServer();
	}
}
