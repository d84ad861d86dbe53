package com.alnolix.lar.larlib;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Conversions between hex strings, packed BCD, text and bytes.
 */
public final class BytesUtil {

    private BytesUtil() {
    }

    /**
     * Packed BCD of a digit string, left-padded with '0' to an even length; null or "" gives an empty array.
     */
    public static byte[] bcd(String digits) {
        if (digits == null) {
            return new byte[0];
        }
        // An odd length gets one leading zero. Example: "123" gives 0x01 0x23.
        return hex2bytes(digits.length() % 2 == 0 ? digits : "0" + digits);
    }

    /**
     * Bytes of a hex string (either case); null or "" gives an empty array.
     */
    public static byte[] hex2bytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex);
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit accepts both cases and gives -1 for anything else, which the next
            // check turns into an exception.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }

    public static byte[] hexString2Bytes(String hex) {
        return hex2bytes(hex);
    }

    /**
     * Upper-case hex of the bytes; null gives "".
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // The shift keeps the sign, so the 0x0F mask is needed to get the high nibble.
                // Example: 0xAB gives "AB".
                sb.append(Character.toUpperCase(Character.forDigit(b >> 4 & 0x0F, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
            }
        }
        return sb.toString();
    }

    /**
     * The unsigned number written in hex, as packed BCD of the given count of decimal digits.
     */
    public static byte[] hexToBcd(String hex, int digits) {
        // Example: "FF" with 4 digits is 255, which is padded to "0255" and gives 0x02 0x55. More
        // digits than asked for throws.
        BigInteger value = hex == null || hex.isEmpty() ? BigInteger.ZERO : new BigInteger(hex, 16);
        String dec = value.toString();
        if (dec.length() > digits) {
            throw new IllegalArgumentException(hex + " does not fit in " + digits + " digits");
        }
        return bcd("0".repeat(digits - dec.length()) + dec);
    }

    public static byte[] toBytes(String s) {
        // Characters outside ASCII become '?', as Java's encoder replaces characters it cannot
        // map.
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static String fromBytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * The text whose character codes the hex string holds (one byte per character).
     */
    public static String hex2ascii(String hex) {
        // ISO-8859-1 maps every byte 0 to 255 to one character, so no byte is replaced or lost.
        return new String(hex2bytes(hex), StandardCharsets.ISO_8859_1);
    }

    /**
     * Whether bit (1..8, bit 1 = 0x01) of b is set.
     */
    public static boolean isSet(byte b, int bit) {
        // Bit 8 shifts by 7; the sign extension of negative bytes does not matter because of the
        // &1 mask.
        return (b >> (bit - 1) & 1) != 0;
    }

    public static byte[] newBuffer(byte b) {
        return new byte[]{b};
    }
}
