package com.rennevo.ljclient.utils;

public class Size {
	private int mHeight;
	private int mWidth;

	public Size(int height, int width) {
		mHeight = height;
		mWidth = width;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
