/*
 * Integer codes 1 to 3 for three tab styles; implicitly static final.
 */
package com.galrirex.client.interfaces;

public interface Tab {
    public int SPINNER = 1;
    public int CUSTOM = 2;
    public int NORMAL = 3;
}
