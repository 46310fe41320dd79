/*
 * Remote factory whose single method returns a LicenseMaker and may throw RemoteException.
 */
package zenvizo.license.client;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface LicenseMakerFactory extends Remote {
    LicenseMaker create() throws RemoteException;
}
