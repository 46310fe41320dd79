/*
 * Serializable holder for an array of license server configurations, read and replaced through one
 * getter and setter pair.
 */
package zenvizo.license;

import java.io.Serializable;

/**
 * <B>Common:</B> la configuration du serveur de licences.
 */
public class MultiLicenseServerConfig implements Serializable {
    static final long serialVersionUID = 1801588150390280812L;

    /**
     * The setter stores the given array reference, and the getter returns that same reference.
     */
    LicenseServerConfig[] licenseServerConfig;

    // ==================================================
    // Setters / Getters
    // ==================================================

    public LicenseServerConfig[] getLicenseServerConfig() {
        return licenseServerConfig;
    }

    public void setLicenseServerConfig(LicenseServerConfig[] l) {
        licenseServerConfig = l;
    }


}
