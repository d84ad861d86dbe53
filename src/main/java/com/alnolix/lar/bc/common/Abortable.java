package com.alnolix.lar.bc.common;

/**
 * Something running that the pinpad can stop.
 */
public interface Abortable {
    /**
     * @return true when something was running
     */
    boolean abort();
}
