// Stand-in for org.xmlrpc.android.XMLRPCException of the android-xmlrpc library (not served by any registry).
package org.xmlrpc.android;

public class XMLRPCException extends Exception {

	public XMLRPCException(String message) {
		super(message);
	}

	/** Keeps the cause, so callers can tell an UnknownHostException apart. */
	public XMLRPCException(Throwable cause) {
		super(cause);
	}
}
