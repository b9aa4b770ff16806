/*
 * Parameterless callback interface with a single execute method.
 */
package com.lorrelix.lib;

public interface JCallback {
    void execute();
}
