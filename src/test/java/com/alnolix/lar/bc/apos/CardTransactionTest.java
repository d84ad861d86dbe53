/*
 * Runs the pinpad through whole card transactions. A GCR read waits for a card set up with
 * Terminal, GOC makes the chip decision, and finishChip closes the flow. The gcr and goc helpers
 * first check the synchronous PP_OK and then block on Harness.next for the asynchronous result, so
 * the card must be placed before the 20 s wait ends. The tests check fixed character offsets in
 * the outputs, and also cover abort, changeParameter, contactless priority and how kernel error
 * codes map to result codes. Each test opens the shared Harness, and tearDown closes it.
 */
package com.alnolix.lar.bc.apos;

import static com.alnolix.lar.bc.Pinpad.*;
import static com.alnolix.lar.bc.apos.Harness.PAN;
import static com.alnolix.lar.bc.apos.Harness.card;
import static com.alnolix.lar.bc.apos.Harness.gcr;
import static com.alnolix.lar.bc.apos.Harness.goc;
import static com.alnolix.lar.bc.apos.Harness.pad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.apos.emv.UEMVWrapper;
import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Jobs 4 to 8: read a card, go on chip, finish, change EMV data, abort (card read, PIN entry). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CardTransactionTest {
    /**
     * Table version sent in every GCR here; it equals the version Harness.table loads, so these
     * reads never meet an expired table.
     */
    private static final String V1 = "0000000001";
    private final Harness h = new Harness();

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * Builds the GCR input for acquirer 01 and card type 00; for "1000" the amount field becomes
     * "000000001000".
     */
    private PinpadOutput gcr(String amount) throws Exception {
        assertEquals(PP_OK, h.pinpad.getCard(Harness.gcr("01", amount, V1), h));
        return h.next();
    }

    /**
     * The tag list is hex, and its count is in bytes, so "9F27" goes out with count 002. This must
     * follow a successful GCR.
     */
    private PinpadOutput goc(String tags) throws Exception {
        assertEquals(PP_OK, h.pinpad.goOnChip(Harness.goc("1000", tags), h));
        return h.next();
    }

    @Test
    public void chipOfflineApprovalThenFinish() throws Exception {
        Pinpad pp = h.open().table().pinpad;
        Terminal.insert(card().decision(1));
        String out = gcr("1000").getOutput();
        // Characters 0-8 are type 03, status 0, app type 01, acquirer 01 and record 01. Characters
        // 233-253 hold the two-digit PAN length and the PAN padded to 19. Characters 254-274 hold
        // the app type, the 16-character label and three more digits. Characters 275-306 hold the
        // name padded to 26, then the expiry from tag 5F24. The "076" at 336 equals the last three
        // digits of tag 5F28 set by card().
        assertEquals("030010101", out.substring(0, 9));
        assertEquals("16" + pad(PAN, 19, ' ', true), out.substring(233, 254));
        assertEquals("01" + pad("MASTERCARD", 16, ' ', true) + "201", out.substring(254, 275));
        assertEquals(pad("JOHN SMITH", 26, ' ', true) + "251231", out.substring(275, 307));
        assertEquals("076", out.substring(336, 339));
        // Characters 87-125 carry track 2 behind its length 33, with the D separator of tag 57
        // shown as '='.
        assertTrue(out.substring(87, 126).startsWith("33" + PAN + "=2512201"));

        // decision(1) gives first digit 0. The requested 9F27 returns at 42-52 as byte count 004,
        // then the TLV 9F27 01 40.
        out = goc("9F27").getOutput();
        assertEquals("000000", out.substring(0, 6));
        assertEquals("004" + "9F270140", out.substring(42, 53));
        // The second argument asks for 9F27 as "002" + tag. The first output digit is 0. A second
        // finishChip just after is refused with PP_INVCALL.
        PinpadOutput fnc = pp.finishChip("0" + "0" + "00" + "000" + "000", "0029F27");
        assertEquals(PP_OK, fnc.getResultCode());
        assertEquals("0", fnc.getOutput().substring(0, 1));
        assertEquals(PP_INVCALL, pp.finishChip("0000000000000").getResultCode());
    }

    @Test
    public void chipOfflineDecline() throws Exception {
        h.open().table();
        Terminal.insert(card().decision(0));
        gcr("1000");
        // decision(0) makes GOC report first digit 1.
        assertEquals("1", goc("").getOutput().substring(0, 1));
    }

    @Test
    public void onlinePinGoesOnlineThenHostApprovesOrDeclines() throws Exception {
        Pinpad pp = h.open().table().pinpad;
        Terminal.insert(card().cvm(2).decision(2));
        // Two PIN entries are queued, one for each of the two online transactions below.
        Terminal.type("1234", "1234");
        gcr("1000");
        String out = goc("9F26").getOutput();
        // First digit 2 means online. Characters 6-21 hold a cryptogram, asserted not all zeros.
        // 9F26 returns with byte count 011: two tag bytes, one length byte and eight value bytes.
        assertEquals("200001", out.substring(0, 6));
        assertNotEquals(pad("", 16, '0', true), out.substring(6, 22));
        assertEquals("011" + "9F2608", out.substring(42, 51));
        // With "00" in the third field, finishChip gives 0; the same call below with "05" gives 2.
        assertEquals("0", pp.finishChip("0" + "0" + "00" + "000" + "000" + "000").getOutput().substring(0, 1));

        Terminal.insert(card().cvm(2).decision(2));
        gcr("1000");
        goc("");
        assertEquals("2", pp.finishChip("0" + "0" + "05" + "000" + "000", "000").getOutput().substring(0, 1));
    }

    @Test
    public void signatureCvm() throws Exception {
        h.open().table();
        Terminal.insert(card().cvm(3).decision(2));
        gcr("1000");
        // With cvm(3), the second output digit is 1, where the online PIN case above left it 0.
        assertEquals("21", goc("").getOutput().substring(0, 2));
    }

    @Test
    public void swipeAndTap() throws Exception {
        h.open().table();
        String track1 = "B" + PAN + "^SMITH/JOHN^2512201";
        Terminal.swipe(track1, PAN + "=2512201", null);
        String out = gcr("1000").getOutput();
        // A swipe gives type 00 with every other header digit 0. Track 1 follows at 9, behind its
        // two-digit length and padded to 76.
        assertEquals("000000000", out.substring(0, 9));
        assertEquals(track1.length() + pad(track1, 76, ' ', true), out.substring(9, 87));

        // A tapped EMV card reports type 06. A tap marked magStripe, with track 1 in tag 56,
        // reports type 05 and returns that track at 9 behind its length.
        Terminal.tap(card().decision(1));
        out = gcr("1000").getOutput();
        assertEquals("060010101", out.substring(0, 9));
        assertEquals("16" + pad(PAN, 19, ' ', true), out.substring(233, 254));
        Terminal.tap(card().magStripe(true).tag("56", BytesUtil.bytes2HexString(track1.getBytes())));
        out = gcr("1000").getOutput();
        assertEquals("050010101", out.substring(0, 9));
        assertEquals(track1.length() + track1, out.substring(9, 11 + track1.length()));
    }

    @Test
    public void secondGetCardIsRefusedAndLeavesTheRunningRead() throws Exception {
        Pinpad pp = h.open().table().pinpad;
        assertEquals(PP_OK, pp.getCard(Harness.gcr("01", "1000", V1), h));
        // While the first read is still waiting, a second getCard is refused. The first read then
        // completes on the tap and can go on to GOC.
        assertEquals(PP_INVCALL, pp.getCard(Harness.gcr("01", "2000", V1), h));
        Terminal.tap(card().decision(1));
        assertEquals(PP_OK, h.next().getResultCode());
        assertEquals(PP_OK, pp.goOnChip(Harness.goc("1000", ""), h));
        assertEquals(PP_OK, h.next().getResultCode());
    }

    /** Contactless priority selection takes the application of priority 1; a record with no mode is passed over. */
    @Test
    public void clessPrioritySelection() throws Exception {
        h.open();
        // submitCless receives a single empty ContentValues before the table load; the read below
        // still selects normally.
        new UEMVWrapper().submitCless(java.util.Collections.singletonList(new ContentValues()));
        // Both AIDs have contactless mode 3 and a limit of 0x2710. card() already holds the MASTER
        // app at priority 1, and app() adds VISA at priority 2, so the label at 254 must be
        // MASTERCARD.
        h.load("01", V1, Harness.aid("01", "01", Harness.MASTER, "01", "MASTERCARD", "3", "00002710"),
                Harness.aid("01", "02", Harness.VISA, "01", "VISA", "3", "00002710"));
        Terminal.tap(card().app(Harness.VISA, "VISA", 2).decision(1));
        assertEquals("01" + pad("MASTERCARD", 16, ' ', true), gcr("1000").getOutput().substring(254, 272));
    }

    @Test
    public void changeParameterOnlyDuringChip() throws Exception {
        Pinpad pp = h.open().table().pinpad;
        // Before any GCR, changeParameter is PP_INVCALL. After a chip read, non-hex data is
        // PP_INVPARM, and "04" + 9F35 01 22 (four bytes) writes 22 into the kernel's tag 9F35.
        assertEquals(PP_INVCALL, pp.changeParameter("049F350122"));
        Terminal.insert(card().decision(1));
        gcr("1000");
        assertEquals(PP_INVPARM, pp.changeParameter("04XYZ"));
        assertEquals(PP_OK, pp.changeParameter("049F350122"));
        assertEquals("22", DeviceHelper.me().getEMV().getTLV("9F35"));
    }

    @Test
    public void abortStopsTheWaitForACard() throws Exception {
        Pinpad pp = h.open().table().pinpad;
        assertEquals(PP_OK, pp.getCard(Harness.gcr("01", "1000", V1), h));
        // Waiting for message 3 and LED 1 makes abort hit a search that is already running.
        h.awaitMessage("3");
        assertTrue(Terminal.led(1));
        pp.abort();
        Terminal.insert(card().decision(1));
        // After abort, a newly inserted card is not reported within 1 s. The card stays in, so the
        // next GCR reads it at once.
        assertNull(h.outputs.poll(1, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals("030010101", gcr("1000").getOutput().substring(0, 9));

        // a PIN entry waiting for the keyboard
        assertEquals(PP_OK, pp.getPIN("1" + "00" + Harness.des(Harness.MK, Harness.WK, true) + "16" + PAN + "   "
                + "1" + "04" + "12" + pad("PIN", 32, ' ', true), h));
        pp.abort();
        assertEquals(PP_CANCEL, h.next().getResultCode());
    }

    /** Each kernel error that onEndProcess maps, on a chip card and on a contactless one. */
    @Test
    public void kernelErrorsMapToResults() throws Exception {
        h.open().table();
        // Each row holds the kernel code, extra data, the expected chip result and the expected
        // contactless result. Code -218975758 gives PP_CTLSFALLBACK only with data A8C4FF04, and
        // PP_INTERR with none. An unlisted code such as 12345 gives PP_INTERR.
        Object[][] cases = {
                {-257499135, "", PP_CTLSSAPPNAV, PP_CTLSSAPPNAV}, {-240910333, "", PP_CARDPROBLEMS, PP_CTLSSPROBLEMS},
                {-240863489, "FDA7E2E0", PP_CARDPROBLEMS, PP_CTLSSPROBLEMS}, {-218979834, "", PP_CTLSFALLBACK, PP_CTLSFALLBACK},
                {-218975758, "A8C4FF04", PP_CTLSFALLBACK, PP_CTLSFALLBACK}, {-218975758, "", PP_INTERR, PP_INTERR},
                {-207552510, "", PP_CARDPROBLEMS, PP_CTLSSPROBLEMS}, {-207510007, "", PP_CARDINVDATA, PP_CTLSSPROBLEMS},
                {-207510001, "", PP_CARDPROBLEMS, PP_CTLSSPROBLEMS}, {40961, "", PP_DUMBCARD, PP_DUMBCARD},
                {40962, "", PP_ERRCTLSS, PP_ERRCTLSS}, {40964, "", PP_INVCALL, PP_INVCALL}, {40965, "", PP_INVPARM, PP_INVPARM},
                {40966, "", PP_CARDINV, PP_CARDINV}, {60930, "", PP_CARDAPPNAV, PP_CTLSSAPPNAV},
                {60932, "", PP_CARDEXPIRED, PP_CARDEXPIRED}, {60935, "", PP_CANCEL, PP_CANCEL},
                {60936, "", PP_ERRCARD, PP_CTLSSEXTCVM}, {60938, "", PP_CARDINVALIDAT, PP_CTLSSINVALIDAT},
                {60939, "", PP_CARDINVALIDAT, PP_CTLSSAPPNAV}, {12345, "", PP_INTERR, PP_INTERR}};
        for (Object[] c : cases) {
            Terminal.insert(card().error((Integer) c[0], (String) c[1]));
            assertEquals("chip " + c[0], c[2], gcr("1000").getResultCode());
            // The inserted card is removed before the tap, so the contact slot is empty for the
            // contactless read.
            Terminal.remove();
            Terminal.tap(card().error((Integer) c[0], (String) c[1]));
            assertEquals("contactless " + c[0], c[3], gcr("1000").getResultCode());
        }
        // At least one read in the loop shows message 11.
        assertTrue(h.messages.contains("11"));
    }
}
