/*
 * Reads a whole POST body as a colon-separated command and answers with a short text reply,
 * choosing the branch by the first token. An ASK request has its category and type decrypted with
 * the caller's IP address and is refused unless the category carries the JBP prefix. It is then
 * served either by a dedicated client for the management type or by a session taken from the
 * shared static pool and handed straight back to it, and the reply is encrypted with the request's
 * own seed. A DIS request decrypts an OID with its seed and removes it from the pool, and any
 * other command takes a pool session from the raw request and echoes that request back.
 */
package zenvizo.license.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.license.LicenseException;
import zenvizo.license.client.LicenseClient;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.util.Cipher;
import zenvizo.util.StringParser;

/** servlet forwarding license requests to a pool of license clients */

public class ProxyLicenseServlet extends HttpServlet {

	/**
	 * Static, so every servlet instance and every request share this one pool.
	 */
	static ClientLicensePool pool = new ClientLicensePool("ProxyLicenseServlet");
	String jndiName="";
	boolean debug = false;

	/**
	 * Both init parameters are optional; without them jndiName stays empty and debug stays off.
	 */
	public void init(ServletConfig config) throws ServletException {
		String s;
		if ( (s=config.getInitParameter("jndiName")) != null) jndiName=s;
		if ( (s=config.getInitParameter("debug")) != null) debug=Boolean.parseBoolean(s);
	 }

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		int i;
		InputStream in = request.getInputStream();
		byte [] buff = new byte[1024];
		// The body is read in 1024-byte chunks until read returns zero or less, so the whole
		// request is in memory before any parsing.
		ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
		while ((i = in.read(buff)) > 0) bo.write(buff,0,i);
		// Decoded with the platform default charset, as are all the replies written with getBytes
		// below.
		String req = new String(bo.toByteArray());
		String ipAddr = request.getRemoteAddr();
		if (debug) System.err.println("ProxyLicenseServlet: doPost: req=["+req+"] IP_ADDR="+ipAddr);
		StringParser sp = new StringParser (req,':');
		String cmd = sp.nextToken();
		String answer = null;
		OutputStream out;

		// ------------------------------------------------------------
		// ASK format:  ASK:<cat>:<compte>:<timeout>:<seed>
		//			   seed not encrypted
		if (cmd.equals("ASK")) {
			// Category and type are decrypted with the remote address as key, so the client must
			// encrypt them with the address this servlet sees.
			String categorie = Cipher.decrypt(ipAddr,sp.nextToken());
			String type = Cipher.decrypt(ipAddr,sp.nextToken());
			// The timeout is in seconds; the management branch multiplies it by 1000 before
			// calling request.
			int to = Integer.parseInt(sp.nextToken());
			String seed = sp.nextToken();
			if (debug) System.err.println("ProxyLicenseServlet: A1 categorie="+categorie+" type="+type+" to="+to+" seed="+seed);

			// A refusal is written unencrypted; otherwise the prefix is stripped, e.g. "JBPSALES"
			// becomes "SALES".
			if (!categorie.startsWith("JBP")) {
				out = response.getOutputStream();
				out.write("BAD:fake-license".getBytes());
				out.flush();
				return;
			}
			else categorie = categorie.substring(3);

			
			if (debug) System.err.println("ProxyLicenseServlet: A2 categorie="+categorie+" type="+type+" to="+to+" jndiName="+jndiName);
			// Management licenses skip the pool: a new client is built per request, by JNDI name
			// when one is configured, otherwise with the timeout.
			if ("_mgmt_license_".equalsIgnoreCase(type)) {
				try {
					LicenseClient lc;
					if (jndiName.length() != 0) {
						lc = new LicenseClientImpl(categorie,"_mgmt_license_",jndiName,debug); 
					} else {
						lc = new LicenseClientImpl(categorie,"_mgmt_license_",to,debug); 
					}
					lc.connect();
					answer = "OK"+lc.request(to*1000);
				} catch (Exception e) {	
					if (debug) e.printStackTrace();
					answer="BAD:"+e.getMessage();
				}
				if (debug) System.err.println("ProxyLicenseServlet: A4 answer=["+answer+"]");
			} else {
				try {
					// The six values are passed as they stand to the pool; the null and -1L are
					// part of that fixed layout.
					Object[] param = new Object[]{categorie,type,new Integer(to),jndiName,null,new Long(-1L)};
					LicenseClient lc = (LicenseClient) pool.getSession(param);
					// The session goes back to the pool at once; only its last request string is
					// used, prefixed with OK.
					pool.setAvailable(lc);
					if (debug) System.err.println("ProxyLicenseServlet: A3 oid="+lc.getLastRequest());
					answer = "OK"+lc.getLastRequest();
				} catch (RemoteException e) { 
					answer = "BAD:license-server-error"; 
				} catch (LicenseException e) { 
					answer = "BAD:"+e.getMessage(); 
				} catch (Exception e) { 
					if (debug) e.printStackTrace();
					answer="BAD:"+e.getMessage(); 
				}

				if (debug) System.err.println("ProxyLicenseServlet: A4 answer=["+answer+"]");
			}
			// Both OK and BAD answers are encrypted with the seed that came in clear, so the
			// client can decrypt its own reply.
			answer = Cipher.crypt(seed,answer);
			out = response.getOutputStream();
			out.write(answer.getBytes());
			out.flush();
			out.close();
			if (debug) System.err.println("ProxyLicenseServlet: A5 servlet wrote "+answer.getBytes().length+" bytes");
		} 

		// ------------------------------------------------------------
		// DIS format: DIS:<encrypted oid>:<seed>
		else if (cmd.equals("DIS")) {
			try {
				// Unlike ASK, the OID is encrypted with the seed, and the seed follows it.
				String oid = sp.nextToken();
				String seed = sp.nextToken();
				if (debug) System.err.println("ProxyLicenseServlet: D1 oid="+oid+" seed="+seed);
				oid = Cipher.decrypt(seed,oid);
				if (debug) System.err.println("LicenseServlet: D2 oid="+oid);
				// A decrypted value without the OID prefix gets no reply body at all.
				if (oid.startsWith("OID")) {
					oid=oid.substring(3);
					pool.removeObject(oid);
					out = response.getOutputStream();
					out.write("OK".getBytes());
					out.flush();
					if (debug) System.err.println("ProxyLicenseServlet: D2 servlet wrote "+"OK".getBytes().length+" bytes");
				}
			} catch (Exception e) {	
				if (debug) e.printStackTrace();
				out = response.getOutputStream();
				String s = "BAD:"+e.getMessage();
				out.write(s.getBytes());
				out.flush();
			}
		}

		// ------------------------------------------------------------
		// other cmd -> pool session from the raw request, request echoed back
		else {
			try {

			  if (debug) System.err.println("ProxyLicenseServlet: P1 req="+req);
				// This branch hands the pool the entire raw request with 0L instead of parsed
				// fields.
				Object[] param = new Object[]{req,new Long(0)};
				LicenseClient lc = (LicenseClient) pool.getSession(param);
			  if (debug) System.err.println("ProxyLicenseServlet: P2 lc="+lc);
				pool.setAvailable(lc);
				out = response.getOutputStream();
				out.write(req.getBytes());
				out.flush();
				if (debug) System.err.println("ProxyLicenseServlet: P3 servlet wrote "+req.getBytes().length+" bytes");
			} catch (Exception e) {	
				if (debug) e.printStackTrace();
				String s = "BAD:"+e.getMessage();
				out = response.getOutputStream();
				out.write(s.getBytes());
				out.flush();
			}
		}
	}
}
