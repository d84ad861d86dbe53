/*
 * Writes and reads a decimal length prefix, then the content padded to its full size.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

/**
 * The content's length (as many digits as its maximum size has) then the content padded to that size.
 */
public class SizedField extends FormatField {
    private final DataString data;
    private final char pad;

    private SizedField(DataString data, char pad) {
        super(null);
        this.data = data;
        this.pad = pad;
    }

    public static SizedField fieldWithSize(DataString data, char pad) {
        return new SizedField(data, pad);
    }

    /**
     * The prefix has as many digits as the size has: size 10 gives a two-digit N field, size 9 a
     * one-digit one.
     */
    private DataNumber length() {
        return DataNumber.N(String.valueOf(data.size()).length());
    }

    @Override
    public DataString getData() {
        return data;
    }

    @Override
    int read(String in, int pos) {
        DataNumber len = length();
        DataString all = data.blank();
        // Reads the length, then the whole padded block; for text content of size 10, input
        // 05HELLO***** gives length 5 and content HELLO. Pad characters must suit the content's
        // kind, since the block is stored in a blank of it.
        pos = FixedField.field(all).read(in, FixedField.field(len).read(in, pos));
        if (len.getInt() > data.size()) {
            throw new IllegalArgumentException("length " + len.getInt() + " over " + data.size());
        }
        data.putString(all.getString().substring(0, len.getInt()));
        return pos;
    }

    @Override
    FormatField copy() {
        return new SizedField(data.blank(), pad);
    }

    @Override
    public String toString() {
        return length().putInt(data.getString().length()).toString() + data.padded(pad, false);
    }
}
