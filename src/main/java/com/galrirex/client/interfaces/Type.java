/*
 * Integer codes 0 to 2 for a loading state, NONE being zero.
 */
package com.galrirex.client.interfaces;

public interface Type {
    public int NONE = 0;
    public int LOADING_MORE = 1;
    public int SHOW_LOADING = 2;
}
