package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;

/**
 * A size then that much data: hex data (size in bytes, two characters each) or text (size in characters).
 */
public class DynamicField extends FormatField {
    private final DataString sizeData;
    private final boolean hex;
    private DataString data;

    public DynamicField(DataString sizeData) {
        // Without the flag, the data is hex.
        this(sizeData, true);
    }

    public DynamicField(DataString sizeData, boolean hex) {
        // No id, so getFieldById never returns this field.
        super(null);
        this.sizeData = sizeData;
        this.hex = hex;
    }

    /**
     * Makes an empty data of the size that the size data holds.
     */
    public DynamicField build() {
        Integer n = sizeData.getInt();
        // An empty size gives empty data; for hex a size of 05 gives 10 characters.
        int chars = n == null ? 0 : hex ? 2 * n : n;
        // Each build replaces any earlier data with empty content.
        data = hex ? DataHex.H(chars) : DataAlphaNumeric.A(chars);
        return this;
    }

    /** The data; null until built or fed. */
    @Override
    public DataString getData() {
        return data;
    }

    @Override
    int read(String in, int pos) {
        // The size is read first, with no pad, so build can size the data; both must be complete
        // in the input.
        pos = FixedField.field(sizeData).read(in, pos);
        return FixedField.field(build().data).read(in, pos);
    }

    @Override
    FormatField copy() {
        // The copy gets a blank size and has no data until it is read.
        return new DynamicField(sizeData.blank(), hex);
    }

    @Override
    public String toString() {
        // Before build, only the size is output.
        return sizeData.toString() + (data == null ? "" : data.toString());
    }
}
