/*
 * Declares a minimal lifecycle contract of two no-argument, no-result calls.
 */
package com.dalvavan.microserver;

public interface Listener2 {
    public void start();

    public void stop();
}
