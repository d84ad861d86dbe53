/*
 * Exercises the fixed-width message format used both to parse input strings and to produce output
 * strings. A Format is a sequence of fields. These can be fixed-width fields with an optional pad
 * character, fields prefixed with their size, dynamic fields whose length comes from a number read
 * or set first, and a repeated field whose count comes first. feed parses a string into the
 * fields' data objects, and toString writes them back. Tests keep references to the data objects
 * and fields they build so they can read what feed stored.
 */
package com.alnolix.lar.larlib.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

import org.junit.Test;

public class FormatTest {

    /**
     * The fixed head of the input, before the table count: 2 + 2 + 12 + 6 + 6 + 10 = 38
     * characters.
     */
    private static final String GCR_HEAD = "00" + "99" + "000000001000" + "240131" + "235959" + "0123456789";

    /**
     * Kept so that tests can read what the last feed stored in them. Each gcrInput call reassigns
     * both.
     */
    private DataAlphaNumeric clless;
    private RepeatedField tables;

    private Format gcrInput() {
        // A two-digit count is read first, followed by that many copies of a two-field sub-format
        // whose fields are found by id.
        tables = new RepeatedField(DataNumber.N(2), new Format(
                FixedField.field(DataNumber.N(2), "tableAcq"),
                FixedField.field(DataNumber.N(2), "tableRegId")));
        clless = DataAlphaNumeric.A(1);
        // The final one-character field has pad '1'. When input ends before it, the first test
        // shows the field reading "1".
        return new Format(FixedField.field(DataNumber.N(2)), FixedField.field(DataNumber.N(2)),
                FixedField.field(DataNumber.N(12)), FixedField.field(DataNumber.N(6)),
                FixedField.field(DataNumber.N(6)), FixedField.field(DataNumber.N(10)),
                tables, FixedField.field('1', clless));
    }

    /**
     * Fails the test unless feed throws IllegalArgumentException.
     */
    private static void refused(Format format, String input) {
        try {
            format.feed(input);
            fail("accepted " + input);
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void gcrInputReadsRepetitionsAndDefaultsTheTrailingFlag() {
        Format in = gcrInput();
        // The count 02 is followed by the entries 01/07 and 03/12. The trailing flag is absent, so
        // it takes its pad.
        in.feed(GCR_HEAD + "02" + "0107" + "0312");
        assertEquals(2, tables.getFields().size());
        // Each repetition is a Format of its own, reached by position through getFields.
        Format second = (Format) tables.getFields().get(1);
        assertEquals(Integer.valueOf(3), second.getFieldById("tableAcq").getData().getInt());
        assertEquals("12", second.getFieldById("tableRegId").getData().getString());
        assertEquals("1", clless.getString());

        // Feeding the same Format again replaces the repetitions: a count of 00 leaves none, and
        // this time the trailing flag is present.
        in.feed(GCR_HEAD + "00" + "0");
        assertEquals(0, tables.getFields().size());
        assertEquals("0", clless.getString());
    }

    @Test
    public void badInputIsRefused() {
        refused(gcrInput(), GCR_HEAD.replace("99", "9A") + "000");     // letter in N
        refused(gcrInput(), GCR_HEAD.substring(0, 30));                 // ends where no pad applies
        refused(gcrInput(), GCR_HEAD + "01" + "0107" + "1" + "X");       // extra input
        refused(gcrInput(), GCR_HEAD + "02" + "0107");                   // fewer repetitions than counted
        // With false, the dynamic data is text counted in characters. Here 005 announces five
        // characters but only three follow.
        refused(new Format(new DynamicField(DataNumber.N(3), false)), "005ABC");
        // Without the flag the data is hex: 001 announces one byte, and 9G is not a valid byte.
        refused(new Format(new DynamicField(DataNumber.N(3))), "0019G");  // not hex
    }

    @Test
    public void checkFormatTakesPadsForMissingTrailingFlags() {
        // Only the first digit is present, so the other three fields take their pad '0', whether
        // the pad is given before or after the data.
        DataNumber keys = DataNumber.N(1);
        DataNumber rf = DataNumber.N(1);
        Format f = new Format(FixedField.field(keys, '0'), FixedField.field(DataNumber.N(1), '0'),
                FixedField.field(DataNumber.N(1), '0'), FixedField.field('0', rf));
        f.feed("1");
        assertEquals(Integer.valueOf(1), keys.getInt());
        assertEquals(Integer.valueOf(0), rf.getInt());
    }

    @Test
    public void gocInputReadsTextAndHexDynamicFields() {
        DynamicField cardLog = new DynamicField(DataNumber.N(3), false);
        DynamicField needTags = new DynamicField(DataNumber.N(3));
        DynamicField sendTags = new DynamicField(DataNumber.N(3));
        DataHex key = DataHex.H(4);
        // The input splits into the hex key 0aF1, then 003 and the text "x y", then 003 and the
        // three bytes 9F2682 (six hex characters), then 000 with no data.
        new Format(FixedField.field(key), cardLog, needTags, sendTags).feed("0aF1" + "003x y" + "0039F2682" + "000");
        assertEquals("x y", cardLog.getData().getString());
        assertArrayEquals(new byte[]{(byte) 0x9F, 0x26, (byte) 0x82}, ((DataHex) needTags.getData()).getHex());
        assertEquals("", sendTags.getData().getString());
        // A dynamic field that has been neither fed nor built has no data object yet.
        assertNull(new DynamicField(DataNumber.N(3)).getData());
    }

    @Test
    public void gcrOutputPadsFixedAndSizedFields() {
        // 24 characters of track data in a field 37 wide.
        DataString track2 = DataAlphaNumeric.A(37).putString("4761739001010010=2212201");
        Format out = new Format(
                FixedField.field(DataNumber.N(2).putInt(3)),
                FixedField.field(DataNumber.N(1)),                       // empty N: zeros
                SizedField.fieldWithSize(DataAlphaNumeric.A(76), ' '),   // empty: length 00
                SizedField.fieldWithSize(track2, ' '),
                SizedField.fieldWithSize(DataAlphaNumeric.A(104).putString(";01"), ' '),
                FixedField.field('0', DataNumber.N(2).putString("1")),
                FixedField.field(DataAlphaNumeric.A(16).putString("VISA"), ' '),
                FixedField.field(DataHex.H(4).putString("AB"), '0'),
                FixedField.field(DataNumber.N(3).putString("000")));
        // Sized fields write their length and then pad to full width. The empty A(76) gives 00
        // plus 76 spaces, and track2 gives 24, its data and 13 spaces. A(104) uses a three-digit
        // length, 003. A pad placed before the data pads on the left ("1" becomes 01), and one
        // placed after pads on the right (AB becomes AB00).
        assertEquals("03" + "0" + "00" + " ".repeat(76) + "24" + track2.getString() + " ".repeat(13)
                + "003;01" + " ".repeat(101) + "01" + "VISA" + " ".repeat(12) + "AB00" + "000", out.toString());
    }

    @Test
    public void gocOutputBuildsDynamicDataFromItsSize() {
        DataNumber size = DataNumber.N(3);
        DynamicField tags = new DynamicField(size);
        Format out = new Format(FixedField.field('0', DataNumber.N(1)), tags, FixedField.field(DataNumber.N(2)));
        // Before the size is set, the dynamic field writes only its size, 000, and no data.
        assertEquals("0" + "000" + "00", out.toString());
        size.putInt(2);
        // build creates the data for the current size of 2. The four characters of "9A03" are
        // accepted and written out as 9A03, while six characters are refused.
        tags.build().getData().putBytes("9A03".getBytes());
        assertEquals("0" + "002" + "9A03" + "00", out.toString());
        try {
            tags.getData().putBytes("9A0301".getBytes());
            fail("longer than the size");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void dataStringsCheckSizeAndKind() {
        // N pads numbers with leading zeros to its width. An empty N(3) has no int value and
        // returns null.
        assertEquals("007", DataNumber.N(3).putInt(7).getString());
        assertNull(DataNumber.N(3).getInt());
        // Each case is refused: 100 needs three digits, F is not a decimal digit, G is not hex,
        // and abc is longer than two characters.
        for (Runnable r : new Runnable[]{
                () -> DataNumber.N(2).putInt(100),
                () -> DataNumber.N(2).putString("1F"),
                () -> DataHex.H(2).putString("G0"),
                () -> DataAlphaNumeric.A(2).putString("abc")}) {
            try {
                r.run();
                fail();
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
