/*
 * Decimal digit content, only 0 to 9 accepted, filled with zeros before the value when no field
 * pad applies.
 */
package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

/**
 * N: digits; zero-filled on the left.
 */
public class DataNumber extends DataString {

    private DataNumber(int size) {
        super(size, '0', true);
    }

    public static DataNumber N(int size) {
        return new DataNumber(size);
    }

    @Override
    protected boolean accepts(char c) {
        return c >= '0' && c <= '9';
    }

    @Override
    public DataNumber blank() {
        return N(size());
    }

    /**
     * Returns DataNumber so N(2).putInt(5) chains without a cast; it then holds 05.
     */
    @Override
    public DataNumber putInt(int v) {
        super.putInt(v);
        return this;
    }
}
