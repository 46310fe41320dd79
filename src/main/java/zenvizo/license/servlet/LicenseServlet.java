/*
 * Serves a license server over HTTP. On the first request, checkLoaded works out the licensed host
 * and port from the request, seeds the shared ServletLicenseManager, and loads license lines from
 * license.dat or from init parameters. Binary POSTs carry colon-separated commands: an ask command
 * gets a LicenseClient session from the static pool and returns a reply passed through
 * Cipher.crypt with the client's seed; a dis command removes an object from the pool or increments
 * a manager count; any other command goes to the pool and is echoed back. Browser requests get
 * HTML pages that list license groups and, when the context is writable, a form that rewrites
 * license.dat and reloads it.
 */
package zenvizo.license.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.license.LicenseException;
import zenvizo.license.client.LicenseClient;
import zenvizo.license.server.LicensePool;
import zenvizo.util.Cipher;
import zenvizo.util.StringParser;

/**
 * Un servlet permettant l'obtention sur un serveur Web d'objets java eux mêmes
 * en demandant des Licenses pour ces objets.
 * 
 * La communication client entre client et serveur est en format binaire.
 * 
 */
public class LicenseServlet extends HttpServlet {
	/**
	 * Singleton obtained in checkLoaded; every request handler calls checkLoaded before using it.
	 */
	private ServletLicenseManager manager;

	/**
	 * Static, so every instance of this servlet in the JVM shares one pool of LicenseClient
	 * sessions.
	 */
	private static ClientLicensePool pool = new ClientLicensePool("LicenseServlet");

	/**
	 * Taken either from the manager seed (when another instance already enabled it) or from the
	 * request's resolved server name; shown on the info page.
	 */
	private String hostAddress = "";

	private int portNumber = 8080;

	private boolean debug = false;

	/**
	 * Passed to startLeaseManager and sent to ask clients in the "OKKA" reply; a value of zero or
	 * less turns off both the lease manager and the KA prefix.
	 */
	private int keepAlive = 120000;

	private ServletConfig servletConfig;

	private boolean fr = false; // locale is french?

	/**
	 * Cleared when license.dat cannot be opened as a file; when false, the ADD and ADDLIC actions
	 * are ignored and the Modify button is hidden.
	 */
	private boolean modifiable = true; // context is writable?

	private boolean loaded = false; // must load license

	/**
	 * Only stores the config: real setup is deferred to checkLoaded because it needs the server
	 * name and port from a request.
	 */
	public void init(ServletConfig config) throws ServletException {
		servletConfig = config;
	}

	/**
	 * Initialisation à faire avant la première requête
	 */
	private void checkLoaded(HttpServletRequest request) {
		// loaded becomes true only at the very end, so an early return (host mismatch, or manager
		// already enabled) repeats this setup on the next request.
		if (loaded) {
			return;
		}

		if (debug) {
			System.err.println("JBLS.init");
		}

		String s;

		// The debug and keepAlive init parameters override the field defaults before the pool is
		// configured.
		if ((s = servletConfig.getInitParameter("debug")) != null) {
			debug = Boolean.parseBoolean(s);
		}

		pool.setDebug(debug);

		if ((s = servletConfig.getInitParameter("keepAlive")) != null) {
			keepAlive = Integer.parseInt(s);
		}

		// Values below 2000 are raised to 2000; for example 500 becomes 2000, while 0 skips the
		// lease manager entirely.
		if (keepAlive > 0) {
			if (keepAlive < 2000)
				keepAlive = 2000; // at least 2 seconds

			pool.startLeaseManager(keepAlive);
		}

		manager = ServletLicenseManager.getInstance();

		if (manager.enable) {
			if (debug) {
				System.err.println("JBLS: manager is already enabled");
			}

			StringParser sp = new StringParser(manager.seed, ':');
			hostAddress = sp.nextToken();
			portNumber = Integer.parseInt(sp.nextToken());
			return;
		}

		manager.debug = debug;

		// The machine's own address is compared below with the address the client used to reach
		// the server.
		try {
			hostAddress = java.net.InetAddress.getLocalHost().getHostAddress();
		} catch (java.net.UnknownHostException e) {
			e.printStackTrace();
		}

		s = null;

		try {
			s = java.net.InetAddress.getByName(request.getServerName())
					.getHostAddress();
		} catch (java.net.UnknownHostException e) {
			e.printStackTrace();
		}

		if (!hostAddress.equals(s)) {
			if (!s.equals("127.0.0.1")) {
				System.err.println("JBLS hostAddress " + s
						+ " does not match " + hostAddress
						+ ": no license load");
				return;
			}

			hostAddress = s;
			manager.useLocalHostIPAddr = true;
			System.err.println("JBLS uses demo license");
		}

		portNumber = request.getServerPort();
		manager.setSeed(hostAddress + ":" + portNumber);

		if (debug) {
			System.err.println("JBLS: hostAddress=" + hostAddress
					+ " portNumber=" + portNumber);
		}

		// Reading the file first; if that throws, licenses come from init parameters instead and
		// the context is treated as read-only.
		try {
			loadFromFile(true); // MAY NOT BE WRITABLE
		} catch (Exception e) {
			if (debug) {
				System.err.println("JBLS: " + e.getMessage());
				e.printStackTrace();
			}

			modifiable = false;

			// essayons de trouver les licences dans les paramètres d'initialisation du servlet

			for (int i = 1; (s = servletConfig.getInitParameter("licence." + i)) != null; i++) {
				manager.addLicense(s);
			}
		}

		// Set even when neither source added a license, so other instances take the early branch
		// above.
		manager.enable = true;

		try {
			if (debug) {
				System.err.println("JBLS: setProperty jbmgr="
						+ manager.getInfo());
			}

			// Publishes the manager summary as a JVM-wide system property; Throwable is caught
			// because a security manager may refuse setProperty.
			System.setProperty("jbmgr", manager.getInfo());
		} catch (Throwable t) {
			t.printStackTrace();
		}

		loaded = true;
	}

	/**
	 * Charge les licences d'utilisation à partir d'un fichier contenu dans le
	 * ServletContext.
	 * 
	 * @return une chaîne vide si tout s'est bien passé ou sinon la liste des
	 *         erreurs séparées par '|'
	 */

	private String loadFromFile(boolean firstTime) throws IOException {
		// Reads license.dat through getRealPath and, if that fails, through getResourceAsStream,
		// which also marks the context read-only. On the first load each line goes to addLicense
		// with no result checked; on reloads updLicense decides validity. For example, two
		// rejected lines "a" and "b" return "Invalid license : a|Invalid license : b", and an
		// all-valid file returns "".
		BufferedReader br;
		String path = null;
		StringBuffer sb = new StringBuffer();

		try {
			path = servletConfig.getServletContext().getRealPath("/license.dat");
			br = new BufferedReader(new FileReader(path));
		} catch (Exception e) {
			if (debug) {
				System.err.println("JBLS: getRealPath=" + path);
				e.printStackTrace();
			}

			modifiable = false;

			if (debug) {
				e.printStackTrace();
			}

			InputStream in = servletConfig.getServletContext()
					.getResourceAsStream("license.dat");

			br = new BufferedReader(new InputStreamReader(in));
		}

		String s;

		while ((s = br.readLine()) != null) {
			s = s.trim();
			// Lines are trimmed first, so indented comments and whitespace-only lines are skipped
			// too.
			if (s.startsWith("#") || s.length() == 0) {
				continue;
			}

			if (firstTime) {
				manager.addLicense(s);
				continue;
			}

			if (!manager.updLicense(s)) {
				if (sb.length() > 0)
					sb.append("|");

				sb.append("Invalid license : ").append(s);
			}
		}

		br.close();

		if (debug) {
			System.err.println("JBLS: " + manager.getInfo());
		}

		return sb.toString();
	}

	/**
	 * Appelée à la destruction.
	 */
	public void destroy() {
		// Republishes the current manager summary to the jbmgr system property as the servlet goes
		// away.
		if (debug) {
			System.err.println("JBLS.destroy");
		}

		try {
			if (debug) {
				System.err.println("JBLS: setProperty jbmgr="
						+ manager.getInfo());
			}

			System.setProperty("jbmgr", manager.getInfo());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Affiche les informations du serveur de licences.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// Performs setup first so that manager and host fields exist before the page is rendered.
		checkLoaded(request);

		// de quel cote opere le servlet? si c'est en france, on choisit
		// d'afficher une interface en français

		if (Locale.FRENCH.equals(request.getLocale())
				|| Locale.FRANCE.equals(request.getLocale())) {
			fr = true;
		} else {
			fr = false;
		}

		displayHtmlInfo(request, response, true);
	}

	/**
	 * Traite les requêtes binaires des clients et les formulaires du navigateur.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doPostInternal(request, response);
	}

	private void doPostInternal(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// Holds the decoded body for binary requests; in the ADDLIC path it is reused as the
		// status message shown on the result page.
		String req = "";

		/*
		 * les reponses aux requetes ask sont cryptees avec le seed. Une requete
		 * dis est envoyee lorsque l'application libere un objet :
		 * dis:oid du LicensedObject:seed
		 */

		// Debut du processus

		checkLoaded(request);

		// de quel cote opere le servlet? si c'est en france, on choisit
		// d'afficher une interface en français

		if (Locale.FRENCH.equals(request.getLocale())
				|| Locale.FRANCE.equals(request.getLocale())) {
			fr = true;
		} else {
			fr = false;
		}

		// The caller's remote address is the key used below to decrypt the category and type of an
		// ask request.
		String ipAddr = request.getRemoteAddr();

		String localIpAddr = "";

		try {
			localIpAddr = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
		}

		/*
		 * Le contenu du corps n'ayant pas de type, on teste la valeur du header
		 * 'Content-Type'
		 */

		if ("application/octet-stream".equals(request.getContentType())) {
			// lecture binaire du flux

			ServletInputStream inputStream = request.getInputStream();
			byte[] buff = new byte[1024];

			ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
			int len;

			// The whole body is buffered before parsing; the loop ends when read returns 0 or -1,
			// and bytes become a String with the platform default charset.
			while ((len = inputStream.read(buff)) > 0) {
				bo.write(buff, 0, len);
			}

			req = new String(bo.toByteArray());

			if (debug) {
				System.err.println("JBLS: doPost: req=[" + req + "] IP_ADDR="
						+ ipAddr);
			}

			String answer;

			// The first token is the command; for ask the rest is encrypted category, encrypted
			// type, timeout, and seed.
			StringParser sp = new StringParser(req, ':');
			String cmd = sp.nextToken();

			answer = null;

			// The command name comes from the manager rather than a literal, so client and server
			// must agree on it.
			if (cmd.equals(manager.getAsk())) {
				// requete ask
				String categorie = Cipher.decrypt(ipAddr, sp.nextToken());
				String type = Cipher.decrypt(ipAddr, sp.nextToken());
				int to = Integer.parseInt(sp.nextToken());
				String seed = sp.nextToken();

				if (debug) {
					System.err.println("JBLS: A1 categorie=" + categorie
							+ " type=" + type + " to=" + to + " seed=" + seed);
				}

				// cet objet doit etre un objet 'Licensed Object'

				if (!categorie.startsWith("JBP")) {
					OutputStream out = response.getOutputStream();
					out.write("BAD:fake-license".getBytes());
					out.flush();
					return;
				}

				categorie = categorie.substring(3);

				if (debug) {
					System.err.println("JBLS: A2 categorie=" + categorie
							+ " type=" + type + " to=" + to);
				}

				// This reserved type, matched case-insensitively, returns the manager summary
				// without touching the pool.
				if ("_mgmt_license_".equalsIgnoreCase(type)) {
					answer = "OK" + manager.getInfo();

					if (debug) {
						System.err.println("JBLS: A4 answer=[" + answer + "]");
					}
				} else {
					try {
						// Session arguments, in order: category, type, timeout, manager, local IP,
						// and -1L. The session is returned to the pool right away, and its last
						// request is sent back as the object id.
						LicenseClient lc = (LicenseClient) pool
								.getSession(new Object[] { categorie, type,
										new Integer(to), manager, localIpAddr,
										new Long(-1) });
						pool.setAvailable(lc);

						if (debug) {
							System.err.println("JBLS: A3 oid="
									+ lc.getLastRequest());
						}

						// With keepAlive 120000 and last request X the reply is "OKKA120000:X";
						// with keepAlive off it is "OKX".
						if (keepAlive > 0) {
							answer = "OKKA" + keepAlive + ":"
									+ lc.getLastRequest();
						} else {
							answer = "OK" + lc.getLastRequest();
						}
					} catch (IllegalStateException e) {
						/*
						 * l'état de la pool est incohérent : on réessaie une
						 * seule fois
						 */

						try {
							LicenseClient lc = (LicenseClient) pool
									.getSession(new Object[] { categorie, type,
											new Integer(to), manager,
											localIpAddr, new Long(-1) });
							pool.setAvailable(lc);

							if (debug) {
								System.err.println("JBLS: A3 oid="
										+ lc.getLastRequest());
							}

							if (keepAlive > 0) {
								answer = "OKKA" + keepAlive + ":"
										+ lc.getLastRequest();
							} else {
								answer = "OK" + lc.getLastRequest();
							}
						} catch (LicenseException le) {
							answer = "BAD:" + e.getMessage();
						} catch (Exception le) {
							if (debug) {
								e.printStackTrace();
							}
							answer = "BAD:" + e.getMessage();
						}
					} catch (RemoteException e) {
						// Remote failures map to a fixed code instead of the exception message.
						answer = "BAD:license-server-error";
					} 

					catch (LicenseException e) {
						answer = "BAD:" + e.getMessage();
					} catch (Exception e) {
						if (debug) {
							e.printStackTrace();
						}
						answer = "BAD:" + e.getMessage();
					}

					if (debug) {
						System.err.println("JBLS: A4 answer=[" + answer + "]");
					}
				}

				// Every reply from this branch, OK or BAD, goes through Cipher.crypt with the
				// client-supplied seed before writing.
				answer = Cipher.crypt(seed, answer);
				OutputStream out = response.getOutputStream();
				out.write(answer.getBytes());
				out.flush();
				out.close();

				if (debug) {
					System.err.println("JBLS: A5 servlet wrote "
							+ answer.getBytes().length + " bytes");
				}

				return;
			}

			// A dis request is dis:oid:seed; the oid is decrypted with that seed and must start
			// with OID, otherwise the method returns with an empty body.
			if (cmd.equals(manager.getDis())) {
				// requete dis
				try {
					String oid = sp.nextToken();
					String seed = sp.nextToken();

					if (debug) {
						System.err.println("JBLS: D1 oid=" + oid + " seed="
								+ seed);
					}

					oid = Cipher.decrypt(seed, oid);

					if (debug) {
						System.err.println("JBLS: D2 oid=" + oid);
					}

					if (oid.startsWith("OID")) {
						oid = oid.substring(3);

						// If the pool does not hold the id, it is decrypted again with the manager
						// seed and read as t,n:rest; for example "A,B:x" calls increment("A",
						// "B"). A missing comma or colon makes substring throw, which the catch
						// below turns into BAD.
						if (!pool.removeObject(oid)) {
							oid = Cipher.decrypt(manager.seed, oid);

							if (debug) {
								System.err.println("JBLS: D2.5 oid=" + oid);
							}

							int pos = oid.indexOf(',');
							String t = oid.substring(0, pos);
							int pos2 = oid.indexOf(':');
							String n = oid.substring(pos + 1, pos2);
							manager.increment(t, n);
						}

						OutputStream out = response.getOutputStream();
						out.write("OK".getBytes());
						out.flush();

						if (debug) {
							System.err.println("JBLS: D3 servlet wrote "
									+ "OK".getBytes().length + " bytes");
						}
					}

					return;
				} catch (Exception e) {
					if (debug) {
						e.printStackTrace();
					}

					OutputStream out = response.getOutputStream();
					String s = "BAD:" + e.getMessage();
					out.write(s.getBytes());
					out.flush();
					return;
				}
			}

			/*
			 * Autre requete : on la transmet telle quelle a la pool et on la
			 * renvoie au client
			 */

			try {
				if (debug) {
					System.err.println("JBLS P1 req=" + req);
				}

				// An unrecognised command is passed whole to the pool with 0L. The reply echoes
				// the request text, not a result from the pool.
				LicenseClient lc = (LicenseClient) pool.getSession(new Object[] { req, new Long(0) });

				if (debug) {
					System.err.println("JBLS P2 lc=" + lc);
				}

				pool.setAvailable(lc);

				OutputStream out = response.getOutputStream();
				out.write(req.getBytes());
				out.flush();

				if (debug) {
					System.err.println("JBLS P3 servlet wrote "
							+ req.getBytes().length + " bytes");
				}

			} catch (Exception e) {
				if (debug) {
					e.printStackTrace();
				}

				String s = "BAD:" + e.getMessage();
				OutputStream out = response.getOutputStream();
				out.write(s.getBytes());
				out.flush();
			}

			return;
		}

		//
		// L'appel ne suit plus le standard de communication
		// associe a cet objet, l'appel provient probablement
		// d'une utilisation du navigateur.
		//

		if (request.getParameter("INFO") != null) {
			// Browser actions are checked in order INFO, ADD, ADDLIC; ADD and ADDLIC need a
			// writable context, and a POST matching none of them writes nothing.
			displayHtmlInfo(request, response, true);
			return;
		}

		if (request.getParameter("ADD") != null && modifiable) {
			displayHtmlForm(request, response);
			return;
		}

		if (request.getParameter("ADDLIC") != null && modifiable) {
			// Overwrites license.dat with the submitted text in the platform charset, then reloads
			// it through updLicense.
			String val = request.getParameter("VAL");
			String path = servletConfig.getServletContext().getRealPath(
					"/license.dat");

			if (debug) {
				System.err.println("JBLS: path=" + path);
			}

			String err = null;

			try {
				FileOutputStream fos = new FileOutputStream(path);

				fos.write(val.getBytes());
				fos.close();

				req = fr ? "Serveur de licences Zenvizo mis \u00e0 jour"
						: "Zenvizo license servlet successfully updated";

				// The summary is captured into licenseString before the reload, and that captured
				// value is what gets published as jbmgr.
				manager.licenseString = manager.getInfo();

				err = loadFromFile(false);

				try {
					if (debug) {
						System.err.println("JBLS: setProperty jbmgr="
								+ manager.licenseString);
					}

					System.setProperty("jbmgr", manager.licenseString);
				} catch (Throwable t) {
					t.printStackTrace();
				}

				manager.loadSavedTable();
			} catch (Exception e) {
				// On failure the exception message replaces the success text, and err stays null,
				// so no error list is shown.
				req = e.getMessage();
				e.printStackTrace();
			}

			displayHtmlResult(request, response, req, err);
		}
	}

	/**
	 * Affiche le contenu du fichier de licences.
	 */
	private void displayHtmlInfo(HttpServletRequest request,
			HttpServletResponse response, boolean displayHeader)
			throws IOException {
		// displayHeader is false when another page has already set the content type and printed
		// the header. Validity values are millisecond timestamps shown as yyyy/MM/dd.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

		PrintWriter pw = response.getWriter();

		if (displayHeader) {
			response.setContentType("text/html");
			printHeader(request, pw);
		}

		String s;

		if (fr) {
			s = "Informations sur le serveur de licences Zenvizo";
		} else {
			s = "Zenvizo License Server Information";
		}

		pw.println("<p class=xLarge>" + s + "</p><br>");
		pw.println("<table border width=70% class=xSmall>");

		if (fr) {
			s = "Adresse de l'h&ocirc;te licenci&eacute; : ";
		} else {
			s = "Licensed Host Address : ";
		}

		pw
				.println("\t<tr class=xSmallinverted><th colspan=5>" + s
						+ (manager.useLocalHostIPAddr ? "127.0.0.1" : hostAddress) + "</th></tr>");

		// In demo mode a warning row replaces the port row.
		if (manager.useLocalHostIPAddr) {
			if (fr) {
				s = "Attention : Licence de demo utilis&eacute;e";
			} else {
				s = "Warning: Demo license used";
			}

			pw.print("\t<tr class=xSmallinverted><th colspan=5>" + s);
			pw.println("</th></tr>");
		} else {
			if (fr) {
				s = "Port de l'h&ocirc;te licenci&eacute; : ";
			} else {
				s = "Licensed Port Number : ";
			}

			pw.print("\t<tr class=xSmallinverted><th colspan=5>" + s);
			pw.println("" + portNumber + "</th></tr>");
		}

		// affiche les tables de licences

		Map c = manager.licenseList;
		Iterator i = c.keySet().iterator();

		// pour chaque groupe de licence ...

		while (i.hasNext()) {
			String k = (String) i.next();
			pw.println("\t<tr><th colspan=5>&nbsp;</th></tr>");
			pw.print("\t<tr class=xSmallinverted><th colspan=5>");

			if (fr) {
				pw.print("Groupe de Licence ");

				if (k.length() == 0) {
					pw.print("par d&eacute;faut");
				} else {
					pw.print("" + k);
				}

				pw.println("</th>");
			} else {
				if (k.length() == 0) {
					pw.print("Default ");
				}

				pw.println("" + k + " License group</th>");
			}

			if (fr) {
				pw
						.println("\t<tr class=xSmallinverted><th width=30%>Type</th><th width=18%>Utilis&eacute;es</th><th width=18%>Pr&ecirc;tes</th><th width=18%>Max</th><th width=18%>Date (aaaa/mm/jj)</th></tr>");
			} else {
				pw
						.println("\t<tr class=xSmallinverted><th width=30%>Type</th><th width=18%>Used</th><th width=18%>Ready</th><th width=18%>Max</th><th width=18%>Date (yyyy/mm/dd)</th></tr>");
			}

			Map l = (Map) c.get(k);
			Iterator j = l.keySet().iterator();

			while (j.hasNext()) {
				String k2 = (String) j.next();

				pw.print("<tr><td><b>" + k2 + "</b></td>");

				LicensePool lpool = (LicensePool) l.get(k2);

				// A type mapped to null gets only its name cell and no counts.
				if (lpool == null) {
					continue;
				}

				pw.print("<td align=right>" + lpool.getUsedCount() + "</td>");
				pw.print("<td align=right>" + lpool.getReadyCount() + "</td>");
				pw.print("<td align=right>" + lpool.getMaximum() + "</td>");
				pw.println("<td align=right>"
						+ sdf.format(new Date(lpool.getValidity())) + "</td></tr>");
			}
		}

		pw.println("</table><br>");

		// affiche les boutons
		pw.println("<table width=70%><tr>");
		pw.print("<td align=");

		// The INFO button is left-aligned when the Modify button shares the row, and centred when
		// it is alone.
		if (modifiable)
			pw.print("left");
		else
			pw.print("center");

		pw.println("><form method=post><input type=submit name=INFO value=INFO></form></td>");

		if (modifiable) {
			if (fr) {
				s = "Modifier les licences";
			} else {
				s = "Modify License";
			}

			pw.println("<td align=right><form method=post><input type=submit name=ADD value=\""
					+ s + "\"></form></td>");
		}

		pw.println("</tr></table><br>");
		pw.println("<a href='javascript:history.go(-1)' class=darkColor>"
				+ (fr ? "Retour" : "Back") + "</a>");
		pw.println("</center><br></body></html>");
	}

	/**
	 * Affiche un formulaire permettant de changer le contenu du fichier de
	 * licences.
	 */
	private void displayHtmlForm(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Reads license.dat only through getRealPath, with no resource fallback; if reading fails,
		// a message is printed instead of the form. Lines are trimmed, joined with the platform
		// line separator, and escaped for the textarea.
		response.setContentType("text/html");
		PrintWriter pw = response.getWriter();
		printHeader(request, pw);

		if (fr) {
			pw.println("\t<p class=xLarge>Copiez ici le contenu du fichier de licences Zenvizo re&ccedil;u<br>");
			pw.println("\t(Une licence par ligne)</p>");
		} else {
			pw.println("\t<p class=xLarge>Copy here the content of the Zenvizo license file you received<br>");
			pw.println("\t(One license key per line)</p>");
		}

		BufferedReader br = null;
		StringBuffer sb = new StringBuffer();

		try {
			String path = servletConfig.getServletContext().getRealPath(
					"/license.dat");

			br = new BufferedReader(new FileReader(path));

			String s;

			while ((s = br.readLine()) != null) {
				sb.append(s.trim()).append(System.getProperty("line.separator"));
			}

			pw.println("<form method=post>");
			pw
					.println("\t<textarea rows=20 cols=80 name=VAL class=xSmall>"
							+ escapeHtml(sb.toString()) + "</textarea><br>");
			pw.println("\t<input type=submit name=ADDLIC value=\""
					+ (fr ? "Modifier la licence" : "Modify License") + "\">");
			pw.println("</form>");
		} catch (Exception e) {
			pw.println("Can't modify license file (" + e.getMessage() + ")");
		}

		pw.println("<a href='javascript:history.go(-1)' class=darkColor>"
				+ (fr ? "Retour" : "Back") + "</a>");
		pw.println("</center><br></body></html>");
	}

	/**
	 * Affiche un résultat tout simple.
	 */
	private void displayHtmlResult(HttpServletRequest request,
			HttpServletResponse response, String res, String err)
			throws IOException {
		// Prints the status message, splits err on "|" (the separator loadFromFile uses) into a
		// list, then appends the info page without a second header.
		response.setContentType("text/html");

		PrintWriter pw = response.getWriter();
		printHeader(request, pw);
		pw.println("<p class=xarge>" + res + "</p>");

		if (err != null && err.length() > 0) {
			if (fr) {
				pw.println("Erreurs licences :<ol>");
			} else {
				pw.println("License errors:<ol>");
			}

			StringParser sp = new StringParser(err, "|");

			while (sp.hasMoreTokens()) {
				pw.println("\t<li>" + escapeHtml(sp.nextToken()));
			}

			pw.println("</ol>");
		}

		displayHtmlInfo(request, response, false);
	}

	/**
	 * Affiche l'en-tête HTML.
	 */
	private void printHeader(HttpServletRequest request, PrintWriter pw) {
		// Writes the HTML head and styles plus a table with the local address, the server name
		// escaped, the port, and an identifier made by Cipher.crypt from the manager seed and
		// "address:port".
		String s;

		if (fr) {
			s = "Serveur de licence Zenvizo";
		} else {
			s = "Zenvizo License Server";
		}

		pw.println("<html><head><title>" + s + "</title>");
		pw.println("<style type=\"text/css\">");
		pw
				.println("\tbody { background: #F0F0F0; font-size: 10pt; Font-Family : Verdana, Arial, Helvetica, sans-serif}");
		pw.println("\t.xSmall { font-size: 9pt }");
		pw
				.println("\t.xSmallinverted { background: #339999; color: #EAFFFF; font-size: 8pt }");
		pw.println("\t.xxLarge { font-size: 24pt }");
		pw.println("\t.darkColor { color: #339999 }");
		pw.println("</style></head>");
		pw
				.println("<body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 rightmargin=0><center>");

		if (fr) {
			s = "Information Serveur";
		} else {
			s = "Server Information";
		}

		pw.println("<p class=xLarge>" + s + "</p><br>");
		pw.println("<table border width=70% class=xSmall>");

		if (fr) {
			s = "Adresse h&ocirc;te";
		} else {
			s = "Host Address";
		}

		pw.print("\t<tr class=xSmallinverted><th width=50%>" + s + "</th>");

		String addr = "";

		try {
			addr = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
		}

		pw.println("<th>" + addr + " (" + escapeHtml(request.getServerName()) + ")"
				+ "</th></tr>");

		if (fr) {
			s = "Num&eacute;ro de port";
		} else {
			s = "Port Number";
		}

		pw.print("\t<tr class=xSmallinverted><th width=50%>" + s + "</th>");
		pw.println("<th>" + request.getServerPort() + "</th></tr>");

		pw.print("\t<tr class=xSmallinverted><th width=50%>"
				+ (fr ? "Identifiant" : "Identifier") + "</th>");

		String ident = Cipher.crypt(manager.getSeed(), addr + ":"
				+ request.getServerPort());

		pw.println("<th>" + ident + "</th></tr>");
		pw.println("</table><br>");
	}

	/**
	 * Échappe les caractères spéciaux HTML d'un texte.
	 */
	private static String escapeHtml(String s) {
		// Null is returned unchanged; each of < > & " ' is replaced by its entity and other
		// characters are kept, e.g. "a<b" becomes "a&lt;b".
		if (s == null) {
			return s;
		}

		StringBuffer out = new StringBuffer(s.length());

		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);

			switch (ch) {
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(ch);
			}
		}

		return out.toString();
	}

	/**
	 * Appelée par le ramasse-miettes.
	 */
	protected void finalize() throws Throwable {		
		// Only logs in debug mode; it releases nothing.
		if (debug) {
			System.err.println("JBLS.finalize");
		}

	}
}
