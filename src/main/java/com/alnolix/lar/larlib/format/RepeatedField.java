/*
 * Reads a count, then that many fresh copies of a template format one after another, and writes
 * the count followed by each repetition; the template itself is only copied, never filled.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;

import java.util.ArrayList;
import java.util.List;

/**
 * A count then that many copies of a template format.
 */
public class RepeatedField extends FormatField {
    private final DataString countData;
    private final Format template;
    private final List<FormatField> fields = new ArrayList<>();

    public RepeatedField(DataString countData, Format template) {
        super(null);
        this.countData = countData;
        this.template = template;
    }

    /** The repetitions read, one Format each. */
    public List<FormatField> getFields() {
        return fields;
    }

    /** The count. */
    @Override
    public DataString getData() {
        return countData;
    }

    @Override
    int read(String in, int pos) {
        // Clears repetitions left from an earlier read, so reading twice does not append to them.
        fields.clear();
        // The count is read with no pad, so the input must hold all its digits; a count of 03
        // makes the loop below read three template copies.
        pos = FixedField.field(countData).read(in, pos);
        for (int i = 0; i < countData.getInt(); i++) {
            Format f = template.copy();
            pos = f.read(in, pos);
            fields.add(f);
        }
        return pos;
    }

    @Override
    FormatField copy() {
        return new RepeatedField(countData.blank(), template.copy());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(countData.toString());
        for (FormatField f : fields) {
            sb.append(f);
        }
        return sb.toString();
    }
}
