/*
 * Holds one list entry: a type code, its data and an image out-of-memory flag.
 */
package com.rennevo.ljclient.ui;

public class ViewItemInfo
{
	public int type;
	public Object data;
	public boolean image_out_of_memory_flag = false;
}
