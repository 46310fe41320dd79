package zenvizo.license;

import java.io.Serializable;

/**
 * <B>Common:</B> la configuration du serveur de licences.
 */
public class LicenseServerConfig implements Serializable {
    /**
     * The fixed serialVersionUID keeps saved configurations readable. Every field, including
     * licenses, is serialized.
     */
    static final long serialVersionUID = 6156022195885441538L;

    /**
     * <B>Common:</B> host address for RMI.
     */
    String hostAddress;
    /**
     * <B>Common:</B> multicast address.
     * Defaut is "230.0.0.1".
     */
    String multicastAddress = "230.0.0.1";
    /**
     * <B>Common:</B> multicast port.
     * Default is 2345.
     */
    int multicastPort = 2345;
    /**
     * <B>Common:</B></B> multicast frequency (in milisec).
     * Default is 20Seconds.
     */
    int multicastFrequency = 20000;
    /**
     * <B>Common:</B> device (serial and parrallele) to get hardware id from.
     */
    String device;
    /**
     * <B>Common:</B> licence d&eacute;livre seulement ?.
     */
    String generateTime;
    /**
     * <B>Common:</B> mode trace ? (sur la console du serveur).
     */
    boolean trace;
    /**
     * <B>Common:</B> liste des licences.
     */
    License[] licenses;
    long lastModified;
    String customerId;

    public LicenseServerConfig() {
    }

    public LicenseServerConfig(String n) {
        hostAddress = n;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String n) {
        hostAddress = n;
    }

    public String getMulticastAddress() {
        return multicastAddress;
    }

    public void setMulticastAddress(String n) {
        multicastAddress = n;
    }

    public int getMulticastPort() {
        return multicastPort;
    }

    public void setMulticastPort(int i) {
        multicastPort = i;
    }

    public int getMulticastFrequency() {
        return multicastFrequency;
    }

    public void setMulticastFrequency(int i) {
        multicastFrequency = i;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String d) {
        device = d;
    }

    public String getGenerateTime() {
        return generateTime;
    }

    public void setGenerateTime(String d) {
        generateTime = d;
    }

    public boolean getTrace() {
        return trace;
    }

    public void setTrace(boolean n) {
        trace = n;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String s) {
        customerId = s;
    }


    public License[] getLicenses() {
        // This returns the internal array itself, so changes to it change this configuration.
        return licenses;
    }

    public void setLicenses(License[] l) {
        // The caller's array is stored without copying.
        licenses = l;
    }

    /**
     * <B>Common:</B> nombre de licences dans cette configuation.
     *
     * @return le nombre de licences
     */
    public int size() {
        // A null array counts as empty, so this returns 0 before the first add.
        return licenses == null ? 0 : licenses.length;
    }

    /**
     * <B>Common:</B> retourne la ieme licence.
     *
     * @param i l'indice de la licence
     * @return license
     */
    public License get(int i) {
        // This throws NullPointerException before the first add and ArrayIndexOutOfBoundsException
        // outside 0..size()-1.
        return licenses[i];
    }

    /**
     * <B>Common:</B> ajoutre une licence dans cette configuration.
     *
     * @param l la licence
     */
    public void add(License l) {
        // Each add allocates a new array one slot longer and copies the old one, so n adds make n
        // copies.
        if (licenses == null) {
            licenses = new License[1];
            licenses[0] = l;
        } else {
            // With 3 licenses a 4-slot array is built and the new one lands at index 3.
            License[] all = new License[licenses.length + 1];
            System.arraycopy(licenses, 0, all, 0, licenses.length);
            all[licenses.length] = l;
            licenses = all;
        }
    }

    /**
     * <B>Common:</B> m&eacute;morise une licence en ieme position de cette configuration.
     *
     * @param i l'indice de la licence
     * @param l la licence
     */
    public void set(int i, License l) {
        // An index at or past the end appends instead of filling position i. With 2 licenses,
        // set(5, l) puts l at index 2. A negative index throws.
        if (licenses == null || i >= licenses.length) {
            add(l);
        } else {
            licenses[i] = l;
        }
    }

    /**
     * <B>Common:</B> retourne la date de derni&ecute;re modification du fichier des licences.
     *
     * @return la date de derni&ecute;re modification du fichier des licences
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * <B>Common:</B> m&ecute;morise la date de derni&ecute;re modification du fichier des licences.
     *
     * @param l la date de derni&ecute;re modification du fichier des licences
     */
    public void setLastModified(long l) {
        lastModified = l;
    }
}
