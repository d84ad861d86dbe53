package com.alnolix.lar.larlib.secure;

/**
 * A way to encrypt sensitive card data (the PAN) before it leaves the pinpad.
 */
public abstract class SecureMode {
    /**
     * No rule on input length or null is fixed here; each mode's own rule applies.
     */
    public abstract byte[] encrypt(byte[] data);
}
