package zenvizo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A record of the server's log: one XML element a record, ending with a line end.
 */
public class LogRecord {
	StringBuffer record;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss:SSS");

	public LogRecord() {
	}

	/**
	 * Starts a new record.
	 *
	 * @param code  start, error, warning...
	 * @param value what the record is about, such as license.server
	 * @return false, and nothing is to be logged, when the code is empty
	 */
	public boolean fill(String code, String value) {
		if (code == null || code.length() == 0) {
			record = null;
			return false;
		}
		record = new StringBuffer("<record code=\"").append(escape(code));
		record.append("\" value=\"").append(escape(value));
		record.append("\" date=\"").append(sdf.format(new Date())).append("\">");
		return true;
	}

	public boolean fill(String code, String value, String label, String text) {
		if (!fill(code, value)) {
			return false;
		}
		addField(label, text);
		return true;
	}

	public void addField(String name, String text) {
		if (record != null) {
			record.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
		}
	}

	public String toString() {
		return record == null ? "" : record + "</record>" + System.getProperty("line.separator");
	}

	/**
	 * The server's text for a key, or the key itself when it has none.
	 */
	public static String getServerString(String key) {
		try {
			return ResourceBundle.getBundle("zenvizo.util.server").getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
