package zenvizo.util;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class FastObjectLoader {

	/**
	 * Loads the object that java.beans.XMLEncoder stored in a file.
	 *
	 * @exception IOException the file is missing or holds no such object
	 */
	public static Object load(String fileName) throws IOException {
		final Exception[] error = new Exception[1];
		XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(fileName)), null, e -> error[0] = e);
		try {
			Object o = decoder.readObject();
			if (error[0] == null) {
				return o;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// no object in the file
		} finally {
			decoder.close();
		}
		throw new IOException("File " + fileName + " is unreadable" + (error[0] == null ? "" : " (" + error[0] + ")"));
	}
}
