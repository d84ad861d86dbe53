package com.alnolix.lar.larlib.format.body;

import java.nio.charset.StandardCharsets;

/**
 * The content of a field: at most size characters of one kind.
 */
public abstract class DataString {
    private final int size;
    private final char fill;
    private final boolean fillLeft;
    /**
     * Starts empty and is never null.
     */
    private String value = "";

    /**
     * @param fill     what fills the content up to its size on output when the field gives no pad
     * @param fillLeft whether that fill goes before the content
     */
    protected DataString(int size, char fill, boolean fillLeft) {
        this.size = size;
        this.fill = fill;
        this.fillLeft = fillLeft;
    }

    /** Whether c may appear in the content. */
    protected abstract boolean accepts(char c);

    /** A new empty content of the same kind and size. */
    public abstract DataString blank();

    public int size() {
        return size;
    }

    /**
     * Replaces the content (null: empty); a value longer than the size or with a character of the wrong kind
     * is refused.
     */
    public DataString putString(String s) {
        String v = s == null ? "" : s;
        // Length is checked before characters.
        if (v.length() > size) {
            throw new IllegalArgumentException("'" + v + "' is longer than " + size);
        }
        for (int i = 0; i < v.length(); i++) {
            if (!accepts(v.charAt(i))) {
                throw new IllegalArgumentException("bad character in '" + v + "'");
            }
        }
        // Set only after every check has passed, so a refused value leaves the old content.
        value = v;
        return this;
    }

    /** The number in decimal, zero-padded to the size. */
    public DataString putInt(int v) {
        // Zeros go on the left up to the size: 7 in 3 gives "007". A number longer than the size
        // is refused.
        return putString(pad(Integer.toString(v), '0', true));
    }

    /** The bytes as ASCII characters. */
    public DataString putBytes(byte[] bytes) {
        // Bytes above 7F decode to the replacement character, which only a kind accepting any
        // character takes.
        return putString(new String(bytes, StandardCharsets.US_ASCII));
    }

    /** Replaces the content, as putBytes does. */
    public DataString overrideBytes(byte[] bytes) {
        return putBytes(bytes);
    }

    public String getString() {
        return value;
    }

    /** The content as a decimal number; null when empty. */
    public Integer getInt() {
        // Content that is not decimal, or is out of int range, throws NumberFormatException.
        return value.isEmpty() ? null : Integer.valueOf(value);
    }

    /** The content filled up to the size with c, before it (left) or after it. */
    public String padded(char c, boolean left) {
        return pad(value, c, left);
    }

    private String pad(String s, char c, boolean left) {
        // Content already at or over the size gets no fill.
        String p = String.valueOf(c).repeat(Math.max(0, size - s.length()));
        return left ? p + s : s + p;
    }

    /** The content filled up to the size with its kind's fill. */
    @Override
    public String toString() {
        // Fields that carry their own pad output padded(pad, left) instead.
        return padded(fill, fillLeft);
    }
}
