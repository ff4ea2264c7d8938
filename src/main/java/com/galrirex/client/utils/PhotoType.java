/*
 * Integer codes 1 to 3 that tell inspection, internal and inventory photos apart.
 */
package com.galrirex.client.utils;

public interface PhotoType {
    int INSPECTION = 1;
    int INTERNAL = 2;
    int INVENTORY = 3;
}
