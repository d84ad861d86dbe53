package com.alnolix.lar.larlib;

/**
 * Data object lists (DOL): hex strings of (tag, length) pairs.
 */
public final class DOLUtil {

    private DOLUtil() {
    }

    /**
     * The DOL's whole (tag, length) pairs, up to the first padding (a tag byte 00 or FF), zero length or cut pair.
     */
    public static String removeInvalid(String dol) {
        // A null DOL gives an empty string rather than an exception.
        if (dol == null) {
            return "";
        }
        int end = 0;
        int pos = 0;
        while (true) {
            int b = hexByte(dol, pos);
            // -1 (input ended or is not hex), a 00 byte and FF all end the list; only pairs
            // finished before this are kept.
            if (b <= 0 || b == 0xFF) {
                break;
            }
            pos += 2;
            // Low five bits all set: more tag bytes follow, each with bit 8 set except the last.
            if ((b & 0x1F) == 0x1F) {
                do {
                    b = hexByte(dol, pos);
                    pos += 2;
                } while (b > 0 && (b & 0x80) != 0);
                // A tag cut off by the end of the input is dropped with its pair.
                if (b < 0) {
                    break;
                }
            }
            // A missing length or a length of 00 ends the list too.
            if (hexByte(dol, pos) <= 0) {
                break;
            }
            pos += 2;
            // end moves only after a whole pair, e.g. "9f02065f2a0200" gives "9F02065F2A02".
            end = pos;
        }
        return dol.substring(0, end).toUpperCase();
    }

    /** The byte at pos, or -1 when the string ends or is not hex there. */
    private static int hexByte(String s, int pos) {
        if (pos + 2 > s.length()) {
            return -1;
        }
        int hi = Character.digit(s.charAt(pos), 16);
        int lo = Character.digit(s.charAt(pos + 1), 16);
        return hi < 0 || lo < 0 ? -1 : hi << 4 | lo;
    }
}
