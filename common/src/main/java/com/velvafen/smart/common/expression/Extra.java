/*
 * Exposes a text plus an integer position looked up by index.
 */
package com.velvafen.smart.common.expression;

public interface Extra {
    String getText();
    int getPosition(int index);
}
