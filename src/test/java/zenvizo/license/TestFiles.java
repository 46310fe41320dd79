package zenvizo.license;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import zenvizo.license.client.LicenseClientImpl;

/**
 * Licence files as the README makes them, and the client command line's output.
 */
public class TestFiles {

	/**
	 * A licence file for 127.0.0.1 announcing on the given multicast port every 500 ms.
	 */
	public static File licenseFile(File file, int multicastPort, License... licenses) throws Exception {
		LicenseServerConfig cfg = new LicenseServerConfig("127.0.0.1");
		cfg.setMulticastPort(multicastPort);
		cfg.setMulticastFrequency(500);
		cfg.setCustomerId("CUSTOMER-7");
		for (License l : licenses) {
			cfg.add(l);
		}
		return write(file, cfg);
	}

	public static File write(File file, Object config) throws Exception {
		try (XMLEncoder e = new XMLEncoder(new FileOutputStream(file))) {
			e.writeObject(config);
		}
		return file;
	}

	/**
	 * Runs the client command line and returns what it printed.
	 */
	public static synchronized String client(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			LicenseClientImpl.main(args);
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}
}
