/*
 * Requests a license from a servlet over HTTP. Constructing the object posts the request at once
 * and decrypts the reply with the seed to get a license identifier. When the reply asks for
 * keep-alive, run pings the server with that identifier at half the announced interval and
 * requests a new license when a ping fails. When its loop ends, run sends an encrypted disconnect.
 * Each exchange opens a new connection and stores it and its streams in shared fields.
 */
package zenvizo.license.client;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import zenvizo.license.LicenseException;
import zenvizo.util.Cipher;

public class HttpClient extends Thread {
    // ==================================================
    // Fields
    // ==================================================
    /**
     * <B>Client:</B> adresses de la servlet.
     */
    private URL licenseServletUrl;
    /**
     * <B>Client:</B> connexion HTTP.
     */
    private HttpURLConnection http;
    /**
     * <B>Client:</B> le flux d'entr&eacute;e vers le serveur.
     */
    private OutputStream os;
    /**
     * <B>Client:</B> le flux de sortie du serveur.
     */
    private DataInputStream is;
    /**
     * <B>Client:</B> la chaine de requette.
     */
    private String request;
    /**
     * <B>Client:</B> la chaine de l'OID de la licence.
     */
    private String oid;
    /**
     * <B>Client:</B> la graine.
     */
    private String seed;
    /**
     * <B>Client:</B> temps entre deux pings (en miliseconde).
     */
    int pingTo = 60000;
    /**
     * <B>Client:</B> licence a entretenir par des pings ?.
     */
    boolean stayingAlive = false;
    /**
     * <B>Client:</B> mode trace ?.
     */
    private boolean debug = false;


    // ==================================================
    // Constructor
    // ==================================================

    /**
     * <B>Client:</B> constructeur.
     *
     * @param req
     * @param seed
     * @throws LicenseException
     */
    public HttpClient(URL url, String req, String seed, boolean dbg) throws LicenseException {
        // The URL, request and seed must be set before askLicense, which reads them; a refused or
        // failed request therefore makes the constructor itself throw LicenseException.
        debug = dbg;
        if (debug) {
            System.err.println("HttpClient " + getName() + ": URL=[" + url.toString() + "] REQ=[" + req + "] seed=[" + seed + "]");
        }
        licenseServletUrl = url;
        request = req;
        this.seed = seed;
        askLicense();
    }

    // ==================================================
    // Overrided
    // ==================================================

    /**
     * <B>Client:</B> ping le serveur pour simuler une activit&eacute;.
     */
    public void run() {
        // The wait starts at the ping period, drops to a quarter after a failed ping, and returns
        // to the possibly updated period only once a new license is granted. Example: a pingTo of
        // 60000 gives a retry wait of 15000 ms.
        int to = pingTo;
        // Without a keep-alive reply stayingAlive is false, so the loop is skipped and the license
        // is freed at once.
        while (stayingAlive) {
            try {
                Thread.sleep(to);
                pingLicense();
            } catch (LicenseException e) {
                try {
                    // The wait is cut only when it is at the full period, so repeated failures
                    // keep it at pingTo/4 instead of dividing it again.
                    if (to == pingTo) {
                        to = pingTo / 4;
                    }
                    // A failed ping is treated as a lost license, so a new one is requested, which
                    // may change pingTo and oid. If this request also fails, the error is dropped
                    // and the next attempt follows the shorter wait.
                    askLicense();
                    to = pingTo;
                } catch (LicenseException le) {
                }
            } catch (InterruptedException e) {
                // An interruption only ends the current sleep, and the loop goes on while
                // stayingAlive holds.
                if (debug) {
                    System.err.println("HttpClient " + getName() + " Interrupted");
                }
            }
        }
        try {
            // The disconnect uses whatever oid is current, and any failure is ignored.
            freeLicense();
        } catch (LicenseException e) {
        }
    }

    // ============================================================
    // Generation licence
    // ============================================================

    /**
     * <B>Client:</B> demande une licence au serveur.
     */
    private void askLicense() throws LicenseException {
        if (debug) {
            System.err.println("HttpClient " + getName() + " askLicense()");
        }
        // Appel au Servlet
        try {
            // Each call opens a new connection and replaces the shared http, os and is fields.
            http = (HttpURLConnection) licenseServletUrl.openConnection();
        } catch (IOException iox) {
            throw new LicenseException("license-server-cnx-error");
        }
        http.setUseCaches(false);
        // Enabling output makes HttpURLConnection send the body as a POST.
        http.setDoOutput(true);
        http.setDoInput(true);
        http.setRequestProperty("Content-type", "application/octet-stream");

        try {
            os = http.getOutputStream();
            // The request is sent unencrypted, as bytes in the platform default charset.
            os.write(request.getBytes());
            os.flush();
            os.close();
        } catch (Exception e) {
            throw new LicenseException("license-server-read-error");
        }

        is = null;
        try {
            is = new DataInputStream(http.getInputStream());
        } catch (IOException e) {
            // On an HTTP error status getInputStream throws, so the error body is read and parsed
            // like a normal reply. The call fails only when there is no error body.
            InputStream es = http.getErrorStream();
            if (es == null) {
                throw new LicenseException("license-server-send-error");
            }
            is = new DataInputStream(es);
        }

        // Lecture de la reponse
        int length = 2048;
        byte[] b = new byte[length];
        try {
            // The reply is read into a zero-filled 2048-byte buffer. A shorter reply ends in
            // EOFException, and its length is then the index of the first zero byte. Example: a
            // 30-byte reply gives a length of 30, while a reply of 2048 bytes or more keeps only
            // its first 2048 bytes.
            is.readFully(b);
        } catch (EOFException e) {
            for (length = 0; length < b.length; length++) {
                if (b[length] == 0) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new LicenseException("license-server-error");
        }
        String answer = new String(b, 0, length);
        if (debug) {
            System.err.println("HttpClient read: seed=" + seed + " answer=[" + answer + "]");
        }
        // Si c'est pour creer ou modifier une licence : le champ est deja le code
        if (request.indexOf("_mgmt_license_") >= 0) {
            // pas de decryptage ni de verification
            oid = answer;
            // A management request keeps the raw reply as oid and returns before keep-alive
            // parsing, so stayingAlive is left unchanged.
            return;
        } else {
            // Other replies are decrypted with the same seed that was sent with the request.
            answer = Cipher.decrypt(seed, answer);
        }
        if (debug) {
            System.err.println("HttpClient ask: answer=" + answer);
        }

        // Decrypted replies have the form OK<oid> or OKKA<interval>:<oid>. Example: OKKA120000:abc
        // sets stayingAlive, sets pingTo to 60000 and oid to abc.
        if (answer != null && answer.startsWith("OK")) {
            oid = answer.substring(2);
            if (oid.startsWith("KA")) {
                stayingAlive = true;
                oid = oid.substring(2);
                int pos = oid.indexOf(':');
                pingTo = Integer.parseInt(oid.substring(0, pos));
                // Halving the interval makes the client ping twice within each interval the server
                // announced.
                pingTo /= 2;
                oid = oid.substring(pos + 1);
            }
        } else if (answer.startsWith("BAD:")) {
            // A BAD: reply carries the server's error text as the exception message; any other
            // reply is rejected as not a license.
            throw new LicenseException(answer.substring(4));
        } else {
            throw new LicenseException("fake-license");
        }
    }

    // ============================================================
    // Ping pour entretenir la licence (simulateur d'activite)
    // ============================================================

    /**
     * <B>Client:</B> ping le serveur pour simuler une activit&eacute;.
     */
    private void pingLicense() throws LicenseException {
        if (debug) {
            System.err.println("HttpClient " + getName() + " pingLicense()");
        }
        // Appel au Servlet
        try {
            http = (HttpURLConnection) licenseServletUrl.openConnection();
        } catch (IOException e) {
            throw new LicenseException("license-server-cnx-error");
        }
        http.setUseCaches(false);
        http.setDoOutput(true);
        http.setDoInput(true);
        http.setRequestProperty("Content-type", "application/octet-stream");

        // Envoi a la servlet
        try {
            os = http.getOutputStream();
            // A ping sends the bare oid, unencrypted, over a connection set up as in askLicense.
            os.write(oid.getBytes());
            os.flush();
            os.close();
        } catch (IOException e) {
            throw new LicenseException("license-server-read-error");
        }
        try {
            is = new DataInputStream(http.getInputStream());
        } catch (IOException e) {
            InputStream es = http.getErrorStream();
            if (es == null) {
                throw new LicenseException("license-server-send-error");
            }
            is = new DataInputStream(es);
        }

        // Lecture de la reponse
        int length = 2048;
        byte[] b = new byte[length];
        try {
            is.readFully(b);
        } catch (EOFException e) {
            for (length = 0; length < b.length; length++) {
                if (b[length] == 0) {
                    break;
                }
            }
        } catch (IOException x) {
            throw new LicenseException("license-server-error");
        }
        String answer = new String(b, 0, length);
        if (debug) {
            System.err.println("Ping answer=[" + answer + "]");
        }
        // Any reply other than the exact oid counts as a failed ping, and run then requests a new
        // license.
        if (!answer.equals(oid)) {
            throw new LicenseException("license-server-error");
        }
    }


    // ============================================================
    // Liberation licence
    // ============================================================

    /**
     * <B>Client:</B> force la remont&eacute;e de la derni&egrave;re licence remont&eacute;e en
     * &eacute;tat frais.
     *
     * @exception LicenseException
     */
    void freeLicense(String id) throws LicenseException {
        // This replaces the stored oid, so later pings and releases use the given identifier.
        oid = id;
        freeLicense();
    }

    void freeLicense() throws LicenseException {
        if (debug) {
            System.err.println("HttpClient.freeLicense()");
        }
        // Appel au Servlet
        try {
            http = (HttpURLConnection) licenseServletUrl.openConnection();
        } catch (IOException e) {
            throw new LicenseException("license-server-cnx-error");
        }
        http.setUseCaches(false);
        http.setDoOutput(true);
        http.setDoInput(true);
        http.setRequestProperty("Content-type", "application/octet-stream");

        // Envoi a la servlet
        try {
            os = http.getOutputStream();
            String s = Cipher.crypt(seed, "OID" + oid);
            // The message is DIS:, then the seed-encrypted text OID followed by the oid, then a
            // colon and the seed in clear.
            String dis = "DIS:" + s + ":" + seed;
            os.write(dis.getBytes());
            os.flush();
            os.close();
        } catch (IOException e) {
            throw new LicenseException("license-server-read-error");
        }
        try {
            is = new DataInputStream(http.getInputStream());
        } catch (IOException e) {
            InputStream es = http.getErrorStream();
            if (es == null) {
                throw new LicenseException("license-server-send-error");
            }
            is = new DataInputStream(es);
        }

        // Lecture de la reponse
        int length = 2048;
        byte[] b = new byte[length];
        try {
            is.readFully(b);
        } catch (EOFException e) {
            for (length = 0; length < b.length; length++) {
                if (b[length] == 0) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new LicenseException("license-server-error");
        }
        String disconnect = new String(b, 0, length);
        if (debug) {
            System.err.println("disconnect=[" + disconnect + "]");
        }
        // Only an exact OK reply counts as a successful release.
        if (!disconnect.equals("OK")) {
            throw new LicenseException("license-server-error");
        }
    }

    String getOid() {
        // This returns the identifier from the latest successful request, or the one set through
        // freeLicense(String).
        return oid;
    }

}//HttpClient
