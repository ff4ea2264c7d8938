// Stand-in for com.comscore.utils.TransmissionMode of the comScore Analytics SDK (not served by any registry).
package com.comscore.utils;

public enum TransmissionMode {
	WIFIONLY
}
