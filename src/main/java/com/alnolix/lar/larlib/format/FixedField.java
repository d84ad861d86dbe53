package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;

/**
 * Exactly the content's size of characters. With a pad, a short content is filled with it (on the right when
 * the pad follows the data, on the left when it precedes it), on output and when the input ends early;
 * without one the content's kind fills the output and the input must hold the whole field.
 */
public class FixedField extends FormatField {
    private final DataString data;
    private final Character pad;
    private final boolean left;

    /**
     * A null pad means the input must hold the whole field.
     */
    private FixedField(DataString data, Character pad, boolean left, String id) {
        super(id);
        this.data = data;
        this.pad = pad;
        this.left = left;
    }

    public static FixedField field(DataString data) {
        return new FixedField(data, null, false, null);
    }

    public static FixedField field(DataString data, char pad) {
        return new FixedField(data, pad, false, null);
    }

    /**
     * The pad comes first in this overload, which puts it on the left.
     */
    public static FixedField field(char pad, DataString data) {
        return new FixedField(data, pad, true, null);
    }

    public static FixedField field(DataString data, String id) {
        return new FixedField(data, null, false, id);
    }

    @Override
    public DataString getData() {
        return data;
    }

    @Override
    int read(String in, int pos) {
        // Clamped to the input's end so substring never throws; a short piece passes only with a
        // pad.
        int end = Math.min(in.length(), pos + data.size());
        String s = in.substring(pos, end);
        if (s.length() < data.size() && pad == null) {
            throw new IllegalArgumentException("input ends inside a field of " + data.size());
        }
        // Checks length and characters before any padding; a bad character throws here.
        data.putString(s);
        if (s.length() < data.size()) {
            // The stored content is padded too, so it always ends up at full size: "AB" in 5 with
            // ' ' becomes "AB   ". The pad must be a character the content's kind accepts.
            data.putString(data.padded(pad, left));
        }
        // On short input this is the input's end, so later fields start at the end of the input.
        return end;
    }

    @Override
    FormatField copy() {
        return new FixedField(data.blank(), pad, left, getId());
    }

    @Override
    public String toString() {
        // With a pad, the field's pad replaces the kind's own fill.
        return pad == null ? data.toString() : data.padded(pad, left);
    }
}
