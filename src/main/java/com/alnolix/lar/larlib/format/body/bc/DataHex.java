package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.body.DataString;

/**
 * H: hex digits (size counts characters); zero-filled on the right.
 */
public class DataHex extends DataString {

    private DataHex(int size) {
        super(size, '0', false);
    }

    public static DataHex H(int size) {
        return new DataHex(size);
    }

    @Override
    protected boolean accepts(char c) {
        // Both cases are accepted and kept as given. The size counts characters, so an odd size
        // ends in half a byte.
        return Character.digit(c, 16) >= 0;
    }

    @Override
    public DataHex blank() {
        return H(size());
    }

    /** The bytes the content spells. */
    public byte[] getHex() {
        return BytesUtil.hex2bytes(getString());
    }
}
