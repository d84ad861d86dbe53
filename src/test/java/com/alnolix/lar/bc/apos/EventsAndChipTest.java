/*
 * Covers checkEvent, removeCard and chipDirect, each answering once through Harness after a
 * synchronous PP_OK. checkEvent takes four flag digits that set which events it waits for.
 * chipDirect input is a slot digit, an operation digit and a three-digit byte count, followed by
 * the APDU hex. The tests walk power-on, APDU and power-off on the card slot, on a SAM and on a
 * tapped card.
 */
package com.alnolix.lar.bc.apos;

import static com.alnolix.lar.bc.Pinpad.*;
import static com.alnolix.lar.bc.apos.Harness.PAN;
import static com.alnolix.lar.bc.apos.Harness.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.usdk.apiservice.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.TimeUnit;

/** Jobs 12 and 13: events, card removal, chip direct. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class EventsAndChipTest {
    /**
     * SELECT by name with Lc 07, the 7 bytes of the 14-hex-digit MASTER AID; that makes 12 bytes
     * in all, hence the count 012 in the inputs below.
     */
    private static final String SELECT = "00A4040007" + Harness.MASTER;
    private final Harness h = new Harness();

    @After
    public void tearDown() {
        h.close();
    }

    private PinpadOutput event(String flags) throws Exception {
        assertEquals(PP_OK, h.pinpad.checkEvent(flags, h));
        return h.next();
    }

    @Test
    public void swipeInsertRemovalAndTap() throws Exception {
        Pinpad pp = h.open().pinpad;
        String track1 = "B" + PAN + "^SMITH/JOHN^2512";
        Terminal.swipe(track1, PAN + "=2512", null);
        String out = event("0100").getOutput();
        // The output starts with 1, then track 1 behind its two-digit length. Track 2 sits at 79:
        // length 21 (16 PAN digits plus "=2512") followed by the data.
        assertEquals("1" + track1.length() + track1, out.substring(0, 3 + track1.length()));
        assertEquals("21" + PAN + "=2512", out.substring(79, 102));

        // The call is made before the card moves, so the wait is already armed: flags 0010 answer
        // "21" on insertion and 0020 answer "20" on removal.
        assertEquals(PP_OK, pp.checkEvent("0010", h));
        Terminal.insert(card());
        assertEquals("21", h.next().getOutput());
        assertEquals(PP_OK, pp.checkEvent("0020", h));
        Terminal.remove();
        assertEquals("20", h.next().getOutput());

        Terminal.tap(card());
        assertEquals("31", event("0001").getOutput());
        // rfFail(164) makes the next contactless search fail, reported as PP_CTLSSMULTIPLE.
        Terminal.rfFail(164);
        assertEquals(PP_CTLSSMULTIPLE, event("0001").getResultCode());
    }

    @Test
    public void refusedEvents() {
        Pinpad pp = h.open().pinpad;
        // A 1 in the first flag is PP_INVMODEL; an empty or non-digit flag string is PP_INVPARM.
        assertEquals(PP_INVMODEL, pp.checkEvent("1000", h));
        assertEquals(PP_INVPARM, pp.checkEvent("", h));
        assertEquals(PP_INVPARM, pp.checkEvent("01X0", h));
    }

    @Test
    public void removeCardAnswersOnceTheCardIsOut() throws Exception {
        Pinpad pp = h.open().pinpad;
        // With no card present, removeCard answers at once with command RMC. With a card in, no
        // answer comes within 300 ms until the card is removed. Both calls show REMOVE CARD as
        // message 0.
        assertEquals(PP_OK, pp.removeCard("REMOVE CARD", h));
        assertEquals(PinpadOutput.RMC, h.next().getCommand());
        Terminal.insert(card());
        assertEquals(PP_OK, pp.removeCard("REMOVE CARD", h));
        assertEquals(null, h.outputs.poll(300, TimeUnit.MILLISECONDS));
        Terminal.remove();
        assertEquals(PP_OK, h.next().getResultCode());
        assertEquals(2, h.messages.stream().filter("0:REMOVE CARD"::equals).count());
    }

    private PinpadOutput chip(String input) throws Exception {
        assertEquals(PP_OK, h.pinpad.chipDirect(input, h));
        return h.next();
    }

    @Test
    public void chipDirectOnCardSamAndContactless() throws Exception {
        h.open();
        // Power-on with no card is PP_NOCARD. Once a card is in, the output is the ATR byte count
        // 009 and the 18-hex ATR.
        assertEquals(PP_NOCARD, chip("00000").getResultCode());
        Terminal.insert(card().atr("3B6500002063CB6600"));
        assertEquals("009" + "3B6500002063CB6600", chip("00000").getOutput());
        String fci = chip("01012" + SELECT).getOutput();
        assertTrue(fci, fci.endsWith("9000") && fci.contains(Harness.MASTER));
        // 01004 sends the 4-byte APDU and returns count 002 with two status bytes. 02000 powers
        // off and returns the empty output 000.
        assertEquals("0026D00", chip("01004" + "00B20100").getOutput());
        assertEquals("000", chip("02000").getOutput());

        // Slot digit 2 reaches the SAM placed with sam(1); digit 3 finds none, so it returns
        // PP_NOSAM.
        Terminal.sam(1, new Terminal.Card().atr("3B02145011"));
        assertEquals("005" + "3B02145011", chip("20000").getOutput());
        assertEquals("0026A82", chip("21012" + SELECT).getOutput());
        assertEquals(PP_NOSAM, chip("30000").getResultCode());

        Terminal.tap(card().atr("3B8A800150"));
        // Slot digit 9 addresses the tapped card.
        assertEquals("005" + "3B8A800150", chip("90000").getOutput());
        assertTrue(chip("91012" + SELECT).getOutput().endsWith("9000"));
        // An input that is too short, or an APDU of length 000, is PP_INVPARM.
        assertEquals(PP_INVPARM, h.pinpad.chipDirect("0", h));
        assertEquals(PP_INVPARM, h.pinpad.chipDirect("01000", h));
    }
}
