/*
 * Text content that accepts every character and, when no field pad applies, fills with spaces
 * after the value; blank gives an empty copy of the same size.
 */
package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

/**
 * A: text, any character; space-filled on the right.
 */
public class DataAlphaNumeric extends DataString {

    private DataAlphaNumeric(int size) {
        super(size, ' ', false);
    }

    public static DataAlphaNumeric A(int size) {
        return new DataAlphaNumeric(size);
    }

    @Override
    protected boolean accepts(char c) {
        return true;
    }

    @Override
    public DataAlphaNumeric blank() {
        return A(size());
    }
}
