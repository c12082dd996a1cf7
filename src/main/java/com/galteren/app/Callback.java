/*
 * Interface with one method, run(), taking no arguments and returning nothing.
 */
package com.galteren.app;

public interface Callback {
    void run();
}
