/*
 * Exercises getPIN, encryptBuffer, getDUKPT, defineWKPAN and KeyMapper. PIN calls go through pin,
 * which checks the synchronous PP_OK and then waits for the result. The digits come from
 * Terminal.type and are queued before the call. Keys go into terminal slots through
 * Terminal.masterKey or Terminal.dukpt, and working keys travel encrypted under MK, so Harness.des
 * both builds inputs and checks outputs. The last test runs GOC on cards with different CVM and
 * PIN setups.
 */
package com.alnolix.lar.bc.apos;

import static com.alnolix.lar.bc.Pinpad.*;
import static com.alnolix.lar.bc.apos.Harness.MK;
import static com.alnolix.lar.bc.apos.Harness.PAN;
import static com.alnolix.lar.bc.apos.Harness.WK;
import static com.alnolix.lar.bc.apos.Harness.card;
import static com.alnolix.lar.bc.apos.Harness.des;
import static com.alnolix.lar.bc.apos.Harness.gcr;
import static com.alnolix.lar.bc.apos.Harness.goc;
import static com.alnolix.lar.bc.apos.Harness.pad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alnolix.lar.apos.sal.KeyMapper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;

/** Jobs 9, 10, 11, 16 and the CVMs of job 5: PIN, encryption, DUKPT, the PAN key, the key map. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PinAndKeysTest {
    /**
     * Twenty zeros that end the outputs which carry no KSN.
     */
    private static final String ZEROS = "00000000000000000000";
    private static final String BDK_IPEK = "6AC292FAA1315B4D858AB3A3D7D5933A";
    /**
     * KSN whose counter ends at 0. The first DUKPT PIN entry reports it as ...E00001.
     */
    private static final String KSN = "FFFF9876543210E00000";
    private final Harness h = new Harness();

    @After
    public void tearDown() {
        h.close();
    }

    private static String gpn(String mode, String key, String pan) throws Exception {
        // Mode, key index, WK under MK, then the PAN length and the PAN padded with spaces to 19,
        // then fixed fields and ENTER PIN padded to 32.
        return mode + key + des(MK, WK, true) + String.format("%02d", pan.length()) + pad(pan, 19, ' ', true)
                + "1" + "04" + "12" + pad("ENTER PIN", 32, ' ', true);
    }

    private PinpadOutput pin(String input) throws Exception {
        assertEquals(PP_OK, h.pinpad.getPIN(input, h));
        return h.next();
    }

    @Test
    public void pinBlockUnderTheWorkingKeyIsIso0() throws Exception {
        h.open();
        Terminal.type("1234");
        PinpadOutput out = pin(gpn("1", "00", PAN));
        // Mode 1 output: 16 hex digits of PIN block, then ZEROS where a KSN would be.
        assertEquals(ZEROS, out.getOutput().substring(16));
        byte[] block = BytesUtil.hex2bytes(des(WK, out.getOutput().substring(0, 16), false));
        // The ISO 9564 format 0 PAN field is 0000 plus the 12 PAN digits left of the check digit,
        // here 333008901043. XORing it with the decrypted block must leave 04, 1234 and F padding.
        byte[] panField = BytesUtil.hex2bytes("0000" + PAN.substring(3, 15));
        for (int i = 0; i < 8; i++) {
            block[i] ^= panField[i];
        }
        assertEquals("041234FFFFFFFFFF", BytesUtil.bytes2HexString(block));
        assertTrue(h.messages.contains("0:ENTER PIN"));
    }

    @Test
    public void dukptPinEncryptionAndKsn() throws Exception {
        h.open();
        Terminal.dukpt(0, 0, 5, BytesUtil.hex2bytes(BDK_IPEK), BytesUtil.hex2bytes(KSN));
        // getDUKPT("300") returns the KSN without raising it; only the PIN entry moves the counter
        // to E00001. "100" is refused.
        assertEquals(KSN, h.pinpad.getDUKPT("300").getOutput());
        Terminal.type("1234");
        assertEquals("1B9C1845EB993A7A" + "FFFF9876543210E00001", pin(gpn("3", "00", "4012345678909")).getOutput());
        assertEquals("FFFF9876543210E00001", h.pinpad.getDUKPT("300").getOutput());
        assertEquals(PP_INVPARM, h.pinpad.getDUKPT("100").getResultCode());
    }

    @Test
    public void encryptBufferUnderTheDataKey() throws Exception {
        h.open();
        // Slot 6 receives MK for data encryption. The output is the data under WK, followed by
        // ZEROS.
        Terminal.masterKey(0, 0, 6, BytesUtil.hex2bytes(MK));
        PinpadOutput out = h.pinpad.encryptBuffer("1" + "00" + des(MK, WK, true) + "0123456789ABCDEF");
        assertEquals(des(WK, "0123456789ABCDEF", true) + ZEROS, out.getOutput());
        // Without key and data the input is PP_INVPARM.
        assertEquals(PP_INVPARM, h.pinpad.encryptBuffer("1" + "00").getResultCode());
    }

    @Test
    public void pinEntryErrors() throws Exception {
        h.open();
        // Mode 4 is PP_INVPARM and key index 01 is PP_ERRPIN, both returned synchronously.
        assertEquals(PP_INVPARM, h.pinpad.getPIN(gpn("4", "00", PAN), h));
        assertEquals(PP_ERRPIN, h.pinpad.getPIN(gpn("1", "01", PAN), h));
        // Two entries are queued: null cancels the first call, and an empty PIN fails the second
        // with PP_ERRPIN. Once PARAM_BYPASS_ALLOWED is set, an empty PIN gives PP_OK with empty
        // output.
        Terminal.type(null, "");
        assertEquals(PP_CANCEL, pin(gpn("1", "00", PAN)).getResultCode());
        assertEquals(PP_ERRPIN, pin(gpn("1", "00", PAN)).getResultCode());
        h.pinpad.setProperties(PARAM_BYPASS_ALLOWED, true);
        Terminal.type("");
        PinpadOutput out = pin(gpn("1", "00", PAN));
        assertEquals(PP_OK, out.getResultCode());
        assertEquals("", out.getOutput());
    }

    @Test
    public void keyMapFromTheParamFileAndFromAnIniFile() throws Exception {
        h.open().close();
        // The param MK_3DES_PIN=7 is set before this pinpad is built. Slot 7 then receives MK, key
        // index 00 works, and 01 is PP_INVPARM.
        Terminal.param("MK_3DES_PIN", "7");
        h.pinpad = Pinpad.build(new java.util.HashMap<>(java.util.Map.of(PARAM_CONTEXT, Harness.context())), h);
        h.pinpad.open();
        Terminal.masterKey(0, 0, 7, BytesUtil.hex2bytes(MK));
        Terminal.type("1234");
        assertEquals(PP_OK, pin(gpn("1", "00", PAN)).getResultCode());
        assertEquals(PP_INVPARM, h.pinpad.getPIN(gpn("1", "01", PAN), h));

        File ini = File.createTempFile("keymap", ".ini");
        // A fresh KeyMapper already reports 7 from the param. After load it reports 11 from the
        // INI, gives -1 for index 2, and the PIN working key is 2.
        Files.write(ini.toPath(), "MK_3DES_PIN=9;11:2:1\nMK_3DES_BLOCK=12\nWK_3DES_PIN=2\n".getBytes());
        KeyMapper km = new KeyMapper();
        assertEquals(7, km.key(1, KeyMapper.TYPE_PIN, KeyMapper.TDES_MKSK));
        km.load(ini);
        assertEquals(11, km.key(1, KeyMapper.TYPE_PIN, KeyMapper.TDES_MKSK));
        assertEquals(-1, km.key(2, KeyMapper.TYPE_PIN, KeyMapper.TDES_MKSK));
        assertEquals(2, km.workingKey(KeyMapper.TYPE_PIN));
        assertNotNull(km.pinpad(0, KeyMapper.TYPE_SECURE, KeyMapper.TDES_MKSK));
    }

    @Test
    public void panEncryptedAfterDefineWKPAN() throws Exception {
        String key = "00112233445566778899AABBCCDDEEFF";
        h.open().table();
        // A key shorter than 32 hex digits is PP_INVPARM. Once the key is set, GCR's PAN field at
        // 235 holds the PAN under that key, which is trimmed of padding before decryption.
        assertEquals(PP_INVPARM, h.pinpad.defineWKPAN("1ABC").getResultCode());
        assertEquals(PP_OK, h.pinpad.defineWKPAN("1" + key).getResultCode());
        Terminal.insert(card().decision(1));
        assertEquals(PP_OK, h.pinpad.getCard(gcr("01", "1000", "0000000001"), h));
        String pan = h.next().getOutput().substring(235, 254);
        assertEquals(PAN, des(key, pan.trim(), false));

        assertEquals(PP_OK, h.pinpad.checkEvent("0100", h));
        // Track 2 also carries the encrypted PAN: 16 hex digits plus "=2512201" make the length
        // 24.
        Terminal.swipe(null, PAN + "=2512201", null);
        assertTrue(h.next().getOutput().contains("24" + des(key, PAN, true) + "=2512201"));
    }

    /** The card's CVM inside GOC: offline PIN right, wrong then right, blocked; online PIN cancelled. */
    @Test
    public void cardholderVerification() throws Exception {
        h.open().table();
        // pin("4321", 3) with the right PIN gives 001000. pin("4321", 2) with a wrong then a right
        // PIN gives 001100 and shows messages 7:1 and 8. pin("4321", 0) sets character 4 to 1 and
        // shows message 9. An online PIN answered with null ends GOC with PP_CANCEL.
        Terminal.insert(card().cvm(1).pin("4321", 3).decision(1));
        Terminal.type("4321");
        assertEquals(PP_OK, h.pinpad.getCard(gcr("01", "1000", "0000000001"), h));
        h.next();
        assertEquals(PP_OK, h.pinpad.goOnChip(goc("1000", ""), h));
        assertEquals("001000", h.next().getOutput().substring(0, 6));

        Terminal.insert(card().cvm(1).pin("4321", 2).decision(1));
        Terminal.type("1111", "4321");
        assertEquals(PP_OK, h.pinpad.getCard(gcr("01", "1000", "0000000001"), h));
        h.next();
        assertEquals(PP_OK, h.pinpad.goOnChip(goc("1000", ""), h));
        assertEquals("001100", h.next().getOutput().substring(0, 6));
        assertTrue(h.messages.contains("7:1") && h.messages.contains("8"));

        Terminal.insert(card().cvm(1).pin("4321", 0).decision(1));
        assertEquals(PP_OK, h.pinpad.getCard(gcr("01", "1000", "0000000001"), h));
        h.next();
        assertEquals(PP_OK, h.pinpad.goOnChip(goc("1000", ""), h));
        assertEquals("1", h.next().getOutput().substring(4, 5));
        assertTrue(h.messages.contains("9"));

        Terminal.insert(card().cvm(2).decision(2));
        Terminal.type((String) null);
        assertEquals(PP_OK, h.pinpad.getCard(gcr("01", "1000", "0000000001"), h));
        h.next();
        assertEquals(PP_OK, h.pinpad.goOnChip(goc("1000", ""), h));
        assertEquals(PP_CANCEL, h.next().getResultCode());
    }
}
