package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;

/**
 * Fields one after the other: a command's input (feed) or output (toString).
 */
public class Format extends FormatField {
    private final FormatField[] fields;

    public Format(FormatField... fields) {
        super(null);
        this.fields = fields;
    }

    /**
     * Fills the fields from the input, in order; bad characters, an input ending where no pad applies and
     * input left over are refused with IllegalArgumentException.
     */
    public void feed(String input) {
        if (input == null) {
            throw new IllegalArgumentException("no input");
        }
        // A refusal from any field leaves the fields before it filled.
        int end = read(input, 0);
        // Every field has been filled by now; only the leftover input is refused.
        if (end != input.length()) {
            throw new IllegalArgumentException("extra input: " + input.substring(end));
        }
    }

    /** The field with this id, here or in a nested format; null if none. */
    public FormatField getFieldById(String id) {
        for (FormatField f : fields) {
            // id must not be null; fields with a null id never match.
            if (id.equals(f.getId())) {
                return f;
            }
            // The search is depth-first in field order, so the first match in output order wins.
            // Repetitions inside a RepeatedField are not searched.
            if (f instanceof Format) {
                FormatField found = ((Format) f).getFieldById(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A format has no content of its own: null. */
    @Override
    public DataString getData() {
        return null;
    }

    @Override
    int read(String in, int pos) {
        // Fields follow each other with no separator; each starts where the last one ended.
        for (FormatField f : fields) {
            pos = f.read(in, pos);
        }
        return pos;
    }

    @Override
    Format copy() {
        // Each field copies its own shape with blank content and keeps its id, so the copy shares
        // no content with this format.
        FormatField[] copies = new FormatField[fields.length];
        for (int i = 0; i < fields.length; i++) {
            copies[i] = fields[i].copy();
        }
        return new Format(copies);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (FormatField f : fields) {
            sb.append(f);
        }
        return sb.toString();
    }
}
