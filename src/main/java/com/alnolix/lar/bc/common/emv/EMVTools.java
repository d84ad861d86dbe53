package com.alnolix.lar.bc.common.emv;

/**
 * Byte indexes and bit masks of EMV bit strings, and the contactless data derived from the terminal
 * capabilities (9F33), whose byte 2 holds the CVMs: b8 plaintext offline PIN, b7 enciphered online PIN,
 * b6 signature, b5 enciphered offline PIN, b4 no CVM.
 */
public final class EMVTools {
    public static final int BYTE_1 = 0;
    public static final int BYTE_2 = 1;
    public static final int BYTE_3 = 2;
    public static final int BYTE_4 = 3;
    public static final int BYTE_5 = 4;

    public static final int BIT_1 = 0x01;
    public static final int BIT_2 = 0x02;
    public static final int BIT_3 = 0x04;
    public static final int BIT_4 = 0x08;
    public static final int BIT_5 = 0x10;
    public static final int BIT_6 = 0x20;
    public static final int BIT_7 = 0x40;
    public static final int BIT_8 = 0x80;

    private EMVTools() {
    }

    private static boolean cvm(byte[] termCaps, int bit) {
        // Only byte 2 of the capabilities is read; the array needs at least 2 bytes.
        return (termCaps[BYTE_2] & bit) != 0;
    }

    /**
     * 9F1D Terminal Risk Management Data (8 bytes).
     */
    public static byte[] terminalRiskManagementData(byte[] termCaps, boolean clssMsDisabled) {
        // Bytes 4 to 8 always stay zero.
        byte[] d = new byte[8];
        // byte 1, contactless CVMs (offline PIN is not offered over contactless)
        if (cvm(termCaps, BIT_7)) d[BYTE_1] |= BIT_7; // enciphered PIN verified online
        if (cvm(termCaps, BIT_6)) d[BYTE_1] |= BIT_6; // signature (paper)
        if (cvm(termCaps, BIT_4)) d[BYTE_1] |= BIT_4; // no CVM required
        // byte 2, contact CVMs
        if (cvm(termCaps, BIT_7)) d[BYTE_2] |= BIT_7; // enciphered PIN verified online
        if (cvm(termCaps, BIT_6)) d[BYTE_2] |= BIT_6; // signature (paper)
        if (cvm(termCaps, BIT_5)) d[BYTE_2] |= BIT_5; // enciphered PIN verified by the ICC
        if (cvm(termCaps, BIT_4)) d[BYTE_2] |= BIT_4; // no CVM required
        // The bit moves from b8 in 9F33 to b2 here. Example: 9F33 byte 2 = 0xE8 gives byte 1 =
        // 0x68 and byte 2 = 0x6A.
        if (cvm(termCaps, BIT_8)) d[BYTE_2] |= BIT_2; // plaintext PIN verified by the ICC
        // byte 3
        if (clssMsDisabled) d[BYTE_3] |= BIT_8; // mag-stripe mode contactless transactions not supported
        return d;
    }

    /**
     * 9F66 Terminal Transaction Qualifiers (4 bytes); CVM required (byte 2 b7) is left to the kernel's CVM limit.
     */
    public static byte[] terminalTransactionQualifiers(byte[] termCaps, boolean clssMsDisabled) {
        byte[] d = new byte[4];
        if (!clssMsDisabled) d[BYTE_1] |= BIT_8; // mag-stripe mode supported
        // Contactless EMV mode and contact chip are always set, whatever the capabilities.
        d[BYTE_1] |= BIT_6; // EMV mode (qVSDC) supported
        d[BYTE_1] |= BIT_5; // EMV contact chip supported
        if (cvm(termCaps, BIT_7)) d[BYTE_1] |= BIT_3; // online PIN supported
        if (cvm(termCaps, BIT_6)) d[BYTE_1] |= BIT_2; // signature supported
        // Either offline PIN method sets the same single bit.
        if (cvm(termCaps, BIT_8) || cvm(termCaps, BIT_5)) d[BYTE_2] |= BIT_6; // (contact chip) offline PIN supported
        d[BYTE_3] |= BIT_7; // consumer device CVM supported
        return d;
    }

    /**
     * 9F6E Enhanced Contactless Reader Capabilities (4 bytes).
     */
    public static byte[] terminalContactlessCapabilities(byte[] termCaps, boolean clssMsDisabled) {
        byte[] d = new byte[4];
        d[BYTE_1] |= BIT_8; // contact mode supported
        if (!clssMsDisabled) d[BYTE_1] |= BIT_7; // contactless mag-stripe mode supported
        d[BYTE_1] |= BIT_5; // contactless EMV partial online mode supported
        d[BYTE_1] |= BIT_4; // contactless mobile supported
        d[BYTE_2] |= BIT_8; // mobile CVM supported
        if (cvm(termCaps, BIT_7)) d[BYTE_2] |= BIT_7; // online PIN supported
        if (cvm(termCaps, BIT_6)) d[BYTE_2] |= BIT_6; // signature supported
        // Only plaintext offline PIN is reported here; enciphered offline PIN sets no bit.
        if (cvm(termCaps, BIT_8)) d[BYTE_2] |= BIT_5; // plaintext offline PIN supported
        return d;
    }
}
