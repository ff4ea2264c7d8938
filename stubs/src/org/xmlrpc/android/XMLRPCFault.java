// Stand-in for org.xmlrpc.android.XMLRPCFault of the android-xmlrpc library (not served by any registry).
package org.xmlrpc.android;

/** A <fault> answer of the server. */
public class XMLRPCFault extends XMLRPCException {

	private final String faultString;

	public XMLRPCFault(String faultString, int faultCode) {
		super("XMLRPC Fault: " + faultString + " [code " + faultCode + "]");
		this.faultString = faultString;
	}

	public String getFaultString() {
		return faultString;
	}
}
