/*
 * Loads AID and CAPK tables through Harness.load and reads cards with GCR to see which record is
 * chosen. The read helper checks the synchronous PP_OK, then waits for the result. The tests cover
 * table versions per acquirer, the counter in tag 9F41, the menu shown when several apps match,
 * the acquirer and index filter, the contactless limit, reloads, broken loads, and resumeGetCard
 * after an expired table.
 */
package com.alnolix.lar.bc.apos;

import static com.alnolix.lar.bc.Pinpad.*;
import static com.alnolix.lar.bc.apos.Harness.MASTER;
import static com.alnolix.lar.bc.apos.Harness.VISA;
import static com.alnolix.lar.bc.apos.Harness.aid;
import static com.alnolix.lar.bc.apos.Harness.capk;
import static com.alnolix.lar.bc.apos.Harness.gcr;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.usdk.apiservice.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Job 3: table loads, their version, and what GCR's selection rests on. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class TablesTest {
    private static final String V1 = "0000000001";
    private static final String V2 = "0000000002";
    private final Harness h = new Harness();

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * Each AID becomes an app labelled APP0, APP1 and so on, with priority 1, 2 and so on. CAPK
     * index F1 matches the capk loaded below.
     */
    private static Terminal.Card card(String... apps) {
        Terminal.Card c = new Terminal.Card().tag("57", "5413330089010434D2512201000000000F").capkIndex(0xF1);
        for (int i = 0; i < apps.length; i++) {
            c.app(apps[i], "APP" + i, i + 1);
        }
        return c;
    }

    /** GCR's output: type, status, app type, acquirer, record index. */
    private PinpadOutput read(String input) throws Exception {
        assertEquals(PP_OK, h.pinpad.getCard(input, h));
        return h.next();
    }

    @Test
    public void loadReadBackThroughVersionAndSelection() throws Exception {
        Pinpad pp = h.open().pinpad;
        h.load("01", V1, aid("01", "01", VISA, "01", "VISA", "1", "00002710"),
                aid("01", "02", MASTER, "02", "MASTERCARD", "0", "00002710"),
                capk("01", "01", "A000000004", "F1", "C0FFEE"));
        // getTimeStamp returns the version loaded for an acquirer, and 0000000000 for one never
        // loaded.
        assertEquals(V1, pp.getTimeStamp("01").getOutput());
        assertEquals("0000000000", pp.getTimeStamp("02").getOutput());

        Terminal.insert(card(MASTER));
        PinpadOutput out = read(gcr("01", "1000", V1));
        assertEquals(PP_OK, out.getResultCode());
        // The card holds only MASTER, so record 02 with app type 02 is chosen, and 9F41 starts at
        // 00000001.
        assertEquals("030020102", out.getOutput().substring(0, 9));
        assertEquals("00000001", DeviceHelper.me().getEMV().getTLV("9F41"));

        // the second read carries the counter on; the application type picks one of two
        Terminal.insert(card(VISA, MASTER));
        // Replacing the first four characters with 0101 asks for card type 01. With both apps on
        // the card, this picks the app type 01 record, and 9F41 moves to 00000002.
        out = read("01" + "01" + gcr("01", "1000", V1).substring(4));
        assertEquals("030010101", out.getOutput().substring(0, 9));
        assertEquals("00000002", DeviceHelper.me().getEMV().getTLV("9F41"));
    }

    @Test
    public void selectionFiltersAndMenu() throws Exception {
        // Loaded under acquirer 00, with records for acquirers 01 and 02; GCR for 00 reaches both.
        h.open().load("00", V1, aid("01", "01", VISA, "01", "VISA", "1", "00002710"),
                aid("02", "05", MASTER, "02", "MASTERCARD", "0", "00002710"));
        Terminal.insert(card(VISA + "01", MASTER));
        // Both apps match, so the menu lists APP0 and APP1, and choice 1 picks the second:
        // acquirer 02, record 05.
        h.choice = 1;
        assertEquals("030020205", read(gcr("00", "1000", V1)).getOutput().substring(0, 9));
        assertArrayEquals(new String[]{"APP0", "APP1"}, h.menu);

        // the (acquirer, record index) list keeps VISA only: no menu
        h.menu = null;
        // The trailing 00 becomes 01 0101, a list of one entry: acquirer 01, record 01.
        assertEquals("030010101", read(gcr("00", "1000", V1).replaceAll("00$", "010101")).getOutput().substring(0, 9));
        assertEquals(null, h.menu);

        // contactless: only the AID valid for the amount is offered
        Terminal.remove();
        Terminal.tap(card(VISA, MASTER));
        // VISA has contactless mode 1 and MASTER has mode 0; the tap reads VISA as type 06.
        assertEquals("060010101", read(gcr("00", "1000", V1)).getOutput().substring(0, 9));

        // over the contactless limit no contactless search runs: insert or swipe (message 2)
        assertEquals(PP_OK, h.pinpad.getCard(gcr("00", "20000", V1), h));
        h.awaitMessage("2");
    }

    @Test
    public void reloadReplacesAndUnfinishedLoadKeepsOld() throws Exception {
        Pinpad pp = h.open().pinpad;
        h.load("01", V1, aid("01", "01", VISA, "01", "VISA", "1", "00002710"));
        h.load("01", V2, aid("01", "01", MASTER, "01", "MASTERCARD", "1", "00002710"));
        Terminal.insert(card(VISA));
        // V2 holds only the MASTER record, so the VISA card is PP_CARDAPPNAV.
        assertEquals(PP_CARDAPPNAV, read(gcr("01", "1000", V2)).getResultCode());

        assertEquals(PP_OK, pp.tableLoadInit("01" + "0000000003"));
        // A malformed record is PP_TABERR. A good record is accepted, but without tableLoadEnd the
        // version stays V2.
        assertEquals(PP_TABERR, pp.tableLoadRec("01005" + "1XXXX"));
        assertEquals(PP_OK, pp.tableLoadRec("01" + String.format("%03d", aid("01", "01", VISA, "01", "V", "1", "00002710").length())
                + aid("01", "01", VISA, "01", "V", "1", "00002710")));
        assertEquals(V2, pp.getTimeStamp("01").getOutput());
        // A complete load for acquirer 02 with no records. After it no load is open, so records
        // and end are PP_INVCALL, and init without a version is PP_INVPARM.
        h.load("02", V1);
        assertEquals(PP_INVCALL, pp.tableLoadRec("00"));
        assertEquals(PP_INVCALL, pp.tableLoadEnd());
        assertEquals(PP_INVPARM, pp.tableLoadInit("01"));
        assertEquals(PP_INVPARM, pp.getTimeStamp("A").getResultCode());
    }

    @Test
    public void expiredTableThenResume() throws Exception {
        Pinpad pp = h.open().pinpad;
        h.load("01", V1, aid("01", "01", VISA, "01", "VISA", "1", "00002710"));
        Terminal.insert(card(VISA));
        // The loaded V1 is not the V2 asked for, so getCard returns PP_TABEXP and queues nothing.
        // resumeGetCard stays PP_TABEXP until V2 is loaded, then continues the read; a further
        // resume is PP_INVCALL.
        assertEquals(PP_TABEXP, pp.getCard(gcr("01", "1000", V2), h));
        assertEquals(PP_TABEXP, pp.resumeGetCard());
        assertEquals(null, h.outputs.poll());
        h.load("01", V2, aid("01", "01", VISA, "01", "VISA", "1", "00002710"));
        assertEquals(PP_OK, pp.resumeGetCard());
        assertEquals("030010101", h.next().getOutput().substring(0, 9));
        assertEquals(PP_INVCALL, pp.resumeGetCard());
    }
}
