/*
 * Maps between resource id names and integer ids, and checks whether a name is known.
 */
package com.velvafen.smart.common;

public interface ResourceIds {
    boolean knownIdName(String name);
    int idFromName(String name);
    String nameForId(int id);
}
