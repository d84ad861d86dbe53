package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;

/**
 * A part of a command's input or output; toString() is its output.
 */
public abstract class FormatField {
    private final String id;

    /**
     * A null id makes the field unreachable by getFieldById.
     */
    FormatField(String id) {
        this.id = id;
    }

    /**
     * Package-private: ids are matched only within this package.
     */
    String getId() {
        return id;
    }

    /** The field's content; null for a field without a single one. */
    public abstract DataString getData();

    /**
     * Takes the field's part of in from pos on; returns where the next field starts.
     */
    abstract int read(String in, int pos);

    /** An empty field of the same shape and id. */
    abstract FormatField copy();
}
