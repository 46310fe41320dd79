/*
 * License client that never contacts a server: connect and free do nothing, request returns the
 * stored type whatever its argument, and the last request is empty.
 */
package zenvizo.license.client;

import java.rmi.NotBoundException;

import zenvizo.license.LicenseException;

public class UncheckedLicenseClient implements LicenseClient {
    String type;

    public UncheckedLicenseClient(String t) {
        // Copying t throws NullPointerException when t is null.
        type = new String(t);
    }

    public void connect() throws NotBoundException {
    }

    public String request(int to) throws LicenseException {
        return type;
    }

    public void free(String oid) {
    }

    public String getType() {
        return type;
    }

    public String getLastRequest() {
        return "";
    }

}
