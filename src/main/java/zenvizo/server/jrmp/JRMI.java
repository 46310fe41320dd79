package zenvizo.server.jrmp;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;

public class JRMI {

	/**
	 * Removes an object from the RMI runtime.
	 */
	public static boolean unexportObject(Remote obj, boolean force) throws NoSuchObjectException {
		return UnicastRemoteObject.unexportObject(obj, force);
	}
}
