package com.galrirex.client.model;

/**
 * A piece of HTML found in a text: its start and end offsets, its text and the kind of tag.
 */
public class HtmlParseModel {

	private int start;
	private int end;
	private String body = "";
	private String type = "";

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
