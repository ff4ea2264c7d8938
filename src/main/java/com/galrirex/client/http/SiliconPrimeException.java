/*
 * Checked exception for failed requests, which can carry an HTTP status read through
 * getResponeCode().
 */
package com.galrirex.client.http;

public class SiliconPrimeException extends Exception {

	private static final long serialVersionUID = 7598912198372220993L;
	public static final int		NORMAL_EXCEPTION = 0;
	public static final int		SOCKET_EXCEPTION = 1;	
	public static final int		SOCKET_TIMEOUT_EXCEPTION = 2;	
	/**
	 * Static and mutable, so one value is shared by all instances; it starts equal to
	 * NORMAL_EXCEPTION.
	 */
	public static int 	 		TYPE = 0;

	/**
	 * Stays 200 when a constructor without a code is used, as for upload transport failures and
	 * XML-RPC HTTP errors.
	 */
	private int responeCode = 200;
	
	public SiliconPrimeException() {
		super();
	}

	public SiliconPrimeException(String detailMessage) {
		super(detailMessage);
	}

	public SiliconPrimeException(String detailMessage, int responseCode) {
		super(detailMessage);
		this.responeCode = responseCode;
	}

	public SiliconPrimeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SiliconPrimeException(String detailMessage, Throwable throwable, int responseCode) {
		super(detailMessage, throwable);
		this.responeCode = responseCode;
	}

	public SiliconPrimeException(Throwable throwable) {
		super(throwable);
	}
	
	public SiliconPrimeException(Throwable throwable, int responseCode) {
		super(throwable);
		this.responeCode = responseCode;
	}

	public int getResponeCode() {
		return responeCode;
	}

}
