package zenvizo.util;

import java.net.MalformedURLException;

/**
 * Reads an URL such as rmi://host:port/zenvizo/LicenseServer.
 */
public class URLParser {
	String protocol;
	String host;
	int port = -1;
	String file;

	public URLParser(String url) throws MalformedURLException {
		int pos = url.indexOf("://");
		if (pos <= 0) {
			throw new MalformedURLException(url);
		}
		protocol = url.substring(0, pos);
		String s = url.substring(pos + 3);
		pos = s.indexOf('/');
		file = pos < 0 ? "" : s.substring(pos + 1);
		host = pos < 0 ? s : s.substring(0, pos);
		pos = host.lastIndexOf(':');
		if (pos >= 0) {
			try {
				port = Integer.parseInt(host.substring(pos + 1));
			} catch (NumberFormatException e) {
				throw new MalformedURLException(url);
			}
			host = host.substring(0, pos);
		}
	}

	public String getHost() {
		return host;
	}

	/**
	 * @return the port, or -1 when the URL has none
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return the path without its leading '/'
	 */
	public String getFile() {
		return file;
	}

	public String toString() {
		return protocol + "://" + host + (port < 0 ? "" : ":" + port) + "/" + file;
	}
}
