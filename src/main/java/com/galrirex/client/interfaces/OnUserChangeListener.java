/*
 * Single-method callback that receives the new name when a user changes.
 */
package com.galrirex.client.interfaces;

public interface OnUserChangeListener {
    void onUserChange(String newName);
}
