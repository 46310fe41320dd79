/*
 * Runs LicenseServer inside the test JVM. The tests check that it binds to a registry, picks up a
 * rewritten licence file on reload and removes its binding on stopServer. They also check that it
 * announces itself by multicast, that a later server for the same host is refused, and that only
 * this host's entry of a multi-host file is read. Each test writes its own licence file with
 * compute and uses its own multicast port.
 */
package zenvizo.license.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.file.Path;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.license.LicenseServerConfig;
import zenvizo.license.MultiLicenseServerConfig;
import zenvizo.license.TestFiles;
import zenvizo.license.client.LicenseMakerFactory;

/**
 * The server as a program embeds it: the 5-argument constructor, bind, reload, stopServer.
 */
class EmbeddedServerTest {
	@TempDir
	Path dir;

	@Test
	void bindReloadAndStop() throws Exception {
		File file = TestFiles.licenseFile(dir.resolve("license.xml").toFile(), 23451,
				LicenseServer.compute("127.0.0.1", "CAT", "RAISED", 1, "01/01/2099"),
				LicenseServer.compute("127.0.0.1", "CAT", "GONE", 1, "--/--/--"));
		Thread.sleep(5);
		String url = "rmi://localhost:1099/zenvizo/LicenseServer";
		LicenseServer server = new LicenseServer(file.getPath(), url, new PrintWriter(new StringWriter()), false, "");
		server.bind(url);
		assertTrue(Naming.lookup(url) instanceof LicenseMakerFactory);

		// The file is rewritten in place: RAISED gets a higher maximum and a later validity, GONE
		// is left out, and a new category DOG appears.
		TestFiles.licenseFile(file, 23451,
				LicenseServer.compute("127.0.0.1", "CAT", "RAISED", 3, "01/01/2100"),
				LicenseServer.compute("127.0.0.1", "DOG", "NEW", 2, "--/--/--"));
		Thread.sleep(5);
		// After reload the pools follow the new file: the kept type takes its new maximum and
		// validity, the dropped type is gone and the new category is there.
		server.reload();
		Map cat = (Map) server.licenseManager.licenseList.get("CAT");
		LicensePool raised = (LicensePool) cat.get("APPLI.RAISED");
		assertEquals(3, raised.getMaximum());
		// compute for another host must give the same validity, so the validity depends on the
		// date text and not on the host.
		assertEquals(LicenseServer.compute("x", "CAT", "RAISED", 3, "01/01/2100").getValidity(), raised.getValidity());
		assertNull(cat.get("APPLI.GONE"));
		assertEquals(2, ((LicensePool) ((Map) server.licenseManager.licenseList.get("DOG")).get("APPLI.NEW")).getMaximum());

		server.stopServer();
		// stopServer unbinds the name, so the same lookup then finds nothing bound.
		assertThrows(NotBoundException.class, () -> Naming.lookup(url));
	}

	@Test
	void bindInAGivenRegistry() throws Exception {
		File file = TestFiles.licenseFile(dir.resolve("license.xml").toFile(), 23452,
				LicenseServer.compute("127.0.0.1", "CAT", "ONE", 1, "--/--/--"));
		LicenseServer server = new LicenseServer(file.getPath(), "embedded", new PrintWriter(new StringWriter()), false, "");
		Registry registry = LocateRegistry.createRegistry(1098);
		// With a given registry, the server binds the plain name there and no rmi URL is resolved.
		server.bind("embedded/LicenseServer", registry);
		assertTrue(registry.lookup("embedded/LicenseServer") instanceof LicenseMakerFactory);
		server.stopServer();
		assertThrows(NotBoundException.class, () -> registry.lookup("embedded/LicenseServer"));
	}

	@Test
	void multicastAnnounceAndALaterServerStops() throws Exception {
		File file = TestFiles.licenseFile(dir.resolve("license.xml").toFile(), 23453,
				LicenseServer.compute("127.0.0.1", "CAT", "ONE", 1, "--/--/--"),
				LicenseServer.compute("127.0.0.1", "DOG", "ONE", 1, "--/--/--"));
		Thread.sleep(5);
		MulticastSocket ms = new MulticastSocket(23453);
		ms.joinGroup(InetAddress.getByName("230.0.0.1"));
		ms.setSoTimeout(5000);
		String url = "rmi://127.0.0.1:1097/zenvizo/LicenseServer";
		LicenseServer first = new LicenseServer(file.getPath(), url, new PrintWriter(new StringWriter()), true, "");
		try {
			String[] announce;
			do {
				DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
				ms.receive(p);
				announce = new String(p.getData(), 0, p.getLength()).split("#");
			} while (announce.length != 4 || !announce[1].equals(url));
			assertEquals("127.0.0.1", announce[2]);
			assertEquals("CAT,DOG", announce[3]);
			// The first field must read as hexadecimal, or parseLong throws and fails the test.
			Long.parseLong(announce[0], 16);

			// the same host and domain, started later
			assertThrows(RemoteException.class, () -> new LicenseServer(file.getPath(), "rmi://127.0.0.1:1096/zenvizo/LicenseServer",
					new PrintWriter(new StringWriter()), true, ""));
		} finally {
			// Stopping in finally ends the first server even when an assertion or a receive
			// timeout fails the test.
			first.stopServer();
			ms.close();
		}
	}

	@Test
	void multiHostFileTakesTheEntryOfThisHost() throws Exception {
		// The file holds two configurations, one of them for another address; the manager must
		// keep only the entry for 127.0.0.1.
		LicenseServerConfig other = new LicenseServerConfig("10.20.30.40");
		other.add(LicenseServer.compute("10.20.30.40", "CAT", "FOREIGN", 1, "--/--/--"));
		LicenseServerConfig local = new LicenseServerConfig("127.0.0.1");
		local.add(LicenseServer.compute("127.0.0.1", "CAT", "LOCAL", 1, "--/--/--"));
		MultiLicenseServerConfig multi = new MultiLicenseServerConfig();
		multi.setLicenseServerConfig(new LicenseServerConfig[] { other, local });
		File file = TestFiles.write(dir.resolve("multi.xml").toFile(), multi);
		Thread.sleep(5);
		LicenseManager manager = new LicenseManager(file.getPath(), null);
		assertEquals(Set.of("CAT"), manager.licenseList.keySet());
		assertEquals(Set.of("APPLI.LOCAL"), ((Map) manager.licenseList.get("CAT")).keySet());
		// compute refuses a date written with dashes instead of the slash form used everywhere
		// else.
		assertThrows(IllegalArgumentException.class, () -> LicenseServer.compute("127.0.0.1", "CAT", "X", 1, "2099-01-01"));
	}
}
