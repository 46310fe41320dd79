package zenvizo.license.client;

import java.rmi.Remote;
import java.rmi.RemoteException;

import zenvizo.license.LicenseException;

/**
 * <B>Common:</B> L'interface pour le client (RMI uniquement).
 */
public interface LicenseMaker extends Remote {
    // ============================================================
    // Generation licence
    // ============================================================

    /**
     * <B>Client:</B> demande une licence utilisateur client.
     *
     * @param client nom du client
     * @param type   type demand&eacute;
     * @param to     d&eacute;lai transmis au serveur de licences (en millisecondes)
     * @return la clef unique designant la licence
     * @exception LicenseException
     */
    String getLicense(String client, String type, int to, long localStartTime) throws RemoteException, LicenseException;

    // ============================================================
    // Liberation licence
    // ============================================================

    /**
     * <B>Client:</B> force la remont&eacute;e de la derni&egrave;re licence remont&eacute;e en
     * &eacute;tat frais.
     *
     * @param oid la licence utilis&eacute;e
     */
    void freeLicense(String oid) throws RemoteException;
}
