package zenvizo.license;

/**
 * <B>Serveur:</B> exception repr&eacute;sentant une erreur.
 */
public class LicenseException extends Exception {
    public LicenseException() {
    }

    /**
     * The message is a key such as "license-server-error" rather than readable text.
     */
    public LicenseException(String mess) {
        super(mess);
    }
}
