package com.alnolix.lar.bc.apos;

/**
 * Terminal resources.
 */
public final class R {
}
