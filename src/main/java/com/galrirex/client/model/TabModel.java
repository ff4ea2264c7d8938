package com.galrirex.client.model;

/**
 * One tab of a TabGroup: type picks its layout (1 to 3), value is its caption.
 */
public class TabModel {

	private int type;
	private String value = "";

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
