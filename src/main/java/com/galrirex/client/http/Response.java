/*
 * Request outcome: a status of true with a parsed value, or false with an error message.
 */
package com.galrirex.client.http;

public class Response {
	private boolean status = false;
	private Object object;

	/**
	 * The setters are private, so only success and error fill an instance; a bare new Response()
	 * has status false and a null object.
	 */
	public Response() {
		super();
	}

	public boolean getStatus() {
		return status;
	}

	private void setStatus(boolean status) {
		this.status = status;
	}

	public Object getObject() {
		return object;
	}

	private void setObject(Object object) {
		this.object = object;
	}

	public static Response success(Object result) {
		Response response = new Response();
		response.setStatus(true);
		response.setObject(result);
		return response;
	}

	public static Response error(Object result) {
		Response response = new Response();
		response.setStatus(false);
		response.setObject(result);
		return response;
	}
}
