/*
 * Pins the exact bytes that EMVTools derives from a terminal capabilities value and a boolean
 * argument. Each method is run on a full and a reduced CVM set, with the boolean both false and
 * true, and the results are compared as hex strings.
 */
package com.alnolix.lar.bc.common.emv;

import static org.junit.Assert.assertEquals;

import com.alnolix.lar.larlib.BytesUtil;

import org.junit.Test;

public class EMVToolsTest {

    // 9F33 with all CVMs: plaintext and enciphered offline PIN, online PIN, signature, no CVM
    private static final byte[] ALL = BytesUtil.hex2bytes("E0F8C8");
    // as the controller hands it to contactless kernels: offline PINs cleared
    private static final byte[] CLESS = BytesUtil.hex2bytes("E068C8");

    /**
     * Comparing hex strings rather than byte arrays makes a failing assertion print readable
     * bytes.
     */
    private static String hex(byte[] b) {
        return BytesUtil.bytes2HexString(b);
    }

    @Test
    public void riskManagementDataSplitsContactAndContactlessCvms() {
        // Risk management data is eight bytes long, and the other two results are four bytes, as
        // the expected strings show.
        assertEquals("687A000000000000", hex(EMVTools.terminalRiskManagementData(ALL, false)));
        assertEquals("2020800000000000",
                hex(EMVTools.terminalRiskManagementData(BytesUtil.hex2bytes("E02000"), true)));
    }

    @Test
    public void transactionQualifiersFollowCvmsAndMagStripeFlag() {
        assertEquals("B6204000", hex(EMVTools.terminalTransactionQualifiers(ALL, false)));
        assertEquals("36004000", hex(EMVTools.terminalTransactionQualifiers(CLESS, true)));
    }

    @Test
    public void contactlessCapabilitiesFollowCvmsAndMagStripeFlag() {
        assertEquals("D8E00000", hex(EMVTools.terminalContactlessCapabilities(CLESS, false)));
        assertEquals("98F00000", hex(EMVTools.terminalContactlessCapabilities(ALL, true)));
    }
}
