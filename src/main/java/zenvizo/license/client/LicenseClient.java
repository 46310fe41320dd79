/*
 * Contract for license clients: connect, request a license string, free one by identifier, report
 * type and last request.
 */
package zenvizo.license.client;

import java.rmi.NotBoundException;

import zenvizo.license.LicenseException;

public interface LicenseClient {
    void connect() throws NotBoundException;

    String request(int to) throws LicenseException;

    void free(String oid);

    String getType();

    String getLastRequest();
}
