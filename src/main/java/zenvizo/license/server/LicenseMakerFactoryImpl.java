package zenvizo.license.server;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import zenvizo.license.client.LicenseMaker;
import zenvizo.license.client.LicenseMakerFactory;

/**
 * Hands out a new LicenseMaker, exported for RMI, for each request of a client.
 */
public class LicenseMakerFactoryImpl implements LicenseMakerFactory {
	LicenseManager licenseManager;

	public LicenseMakerFactoryImpl(LicenseManager lm) {
		licenseManager = lm;
	}

	public LicenseMaker create() throws RemoteException {
		LicenseMaker maker = new LicenseMakerImpl(licenseManager);
		UnicastRemoteObject.exportObject(maker, 0);
		return maker;
	}
}
