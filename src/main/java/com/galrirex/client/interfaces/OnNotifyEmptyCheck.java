/*
 * Single-method callback that passes a boolean telling whether something is empty.
 */
package com.galrirex.client.interfaces;

public interface OnNotifyEmptyCheck {
    void onNotifyEmptyCheck(boolean isEmpty);
}
