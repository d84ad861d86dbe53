package com.alnolix.lar.larlib;

/**
 * One BER-TLV data object.
 */
public class TLVData {
    private final String tag;
    private final byte[] value;

    private TLVData(String tag, byte[] value) {
        // Upper-cased so toString always gives upper-case hex.
        this.tag = tag.toUpperCase();
        // A null value is stored as empty, length 0.
        this.value = value == null ? new byte[0] : value;
    }

    /**
     * The value as the fewest big-endian bytes (at least one); a negative value in two's complement.
     */
    public static TLVData fromData(String tag, int value) {
        int n = 4;
        if (value >= 0) {
            // Leading zero bytes are dropped: 0 gives 00, 300 gives 012C.
            while (n > 1 && value >>> (8 * (n - 1)) == 0) {
                n--;
            }
        } else {
            // A leading FF is dropped only when the byte below keeps the sign bit: -128 gives 80,
            // -129 gives FF7F.
            while (n > 1 && value >> (8 * (n - 1)) == -1 && (value >> (8 * (n - 2)) & 0x80) != 0) {
                n--;
            }
        }
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = (byte) (value >> (8 * (n - 1 - i)));
        }
        return new TLVData(tag, bytes);
    }

    public static TLVData fromData(String tag, byte[] value) {
        return new TLVData(tag, value);
    }

    /**
     * The value as ASCII bytes.
     */
    public static TLVData fromData(String tag, String value) {
        return new TLVData(tag, BytesUtil.toBytes(value));
    }

    public int getLength() {
        return value.length;
    }

    /**
     * Hex of tag, BER length and value.
     */
    @Override
    public String toString() {
        int len = value.length;
        String l;
        // Lengths below 128 take one byte; up to 255 take 81 then one byte; larger take 82 then
        // two bytes.
        if (len < 0x80) {
            l = String.format("%02X", len);
        } else if (len < 0x100) {
            l = String.format("81%02X", len);
        } else {
            l = String.format("82%04X", len);
        }
        return tag + l + BytesUtil.bytes2HexString(value);
    }
}
