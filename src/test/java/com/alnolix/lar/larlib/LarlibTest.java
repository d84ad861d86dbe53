/*
 * Checks the library's byte and string helpers: BCD packing, BER-TLV encoding and tag splitting,
 * PAN and expiry extraction from magnetic track data, and trimming of data object lists. Each test
 * feeds small literal inputs and asserts exact outputs. The malformed and null cases are expected
 * to give null, an empty result or an IllegalArgumentException.
 */
package com.alnolix.lar.larlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;

public class LarlibTest {

    @Test
    public void bcdAndHexToBcd() {
        // An odd digit count gets a leading zero nibble, so "123" packs to 01 23. Null gives an
        // empty array.
        assertEquals("0123", BytesUtil.bytes2HexString(BytesUtil.bcd("123")));
        assertEquals(0, BytesUtil.bcd(null).length);
        // The hex input is read as a number and written as BCD digits: 0x3E8 = 1000 becomes 12
        // digits. FFFF = 65535 needs five digits, so a width of 4 is refused.
        assertEquals("000000001000", BytesUtil.bytes2HexString(BytesUtil.hexToBcd("000003E8", 12)));
        assertEquals("0A1B", BytesUtil.bytes2HexString(BytesUtil.hex2bytes("0a1B")));
        try {
            BytesUtil.hexToBcd("FFFF", 4);
            fail("65535 has five digits");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void tlvEncodesFewestBytesAndBerLengths() {
        TLVDataList list = new TLVDataList();
        list.addTLV(TLVData.fromData("9c", 0));
        list.addTLV(TLVData.fromData("9F6D", 200));
        list.addTLV(TLVData.fromData("DF918205", 0x1234));
        // (byte) 0xE0 sign-extends to -32, and clearing bit 3 leaves -32. The expected
        // DF91820501E0 shows that this negative int is still written as the single byte E0.
        list.addTLV(TLVData.fromData("DF918205", (byte) 0xE0 & ~8));
        // A String value is stored as its character bytes, so "00" becomes 3030.
        list.addTLV(TLVData.fromData("8A", "00"));
        assertEquals("9C0100" + "9F6D01C8" + "DF918205021234" + "DF91820501E0" + "8A023030", list.toString());
        // Lengths of 128 or more use the BER long form: 200 is written 81 C8 and 300 is written 82
        // 01 2C.
        assertEquals("DF918110" + "81C8", TLVData.fromData("DF918110", new byte[200]).toString().substring(0, 12));
        assertEquals("9F4682012C", TLVData.fromData("9F46", new byte[300]).toString().substring(0, 10));
    }

    @Test
    public void tagListSplitsBerTags() {
        assertEquals(Arrays.asList("9F26", "82", "DF918104"),
                TLVDataList.tagList(BytesUtil.hex2bytes("9F2682DF918104")));
        try {
            // 9F opens a two-byte tag, so a list that ends on it is truncated and refused.
            TLVDataList.tagList(BytesUtil.hex2bytes("829F"));
            fail("truncated");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void panFromTracks() {
        // The second argument picks the track layout: 1 for a %B...^ track, 2 for a track split by
        // = or D, and 3 for a track with a two-digit prefix after the ; start. A track 2 with no
        // separator gives null.
        assertEquals("4761739001010010", StringUtils.extractPAN("%B4761739001010010^DOE/JOHN^2212201?", 1));
        assertEquals("4761739001010010", StringUtils.extractPAN(";4761739001010010=2212201?", 2));
        assertEquals("4761739001010010", StringUtils.extractPAN("4761739001010010D2212201", 2));
        assertEquals("4761739001010010", StringUtils.extractPAN(";014761739001010010=1234?", 3));
        assertNull(StringUtils.extractPAN("4761739001010010", 2));
        assertNull(StringUtils.extractPAN(null, 1));
    }

    @Test
    public void expirationTakesLastDayOfMonth() {
        // The YYMM after the separator becomes YYMMDD using the month's last day. 2402 gives
        // 240229 because 2024 is a leap year, and fewer than four digits give null.
        assertEquals("240229", StringUtils.extractExpiration("4761739001010010=2402201"));
        assertEquals("221231", StringUtils.extractExpiration("4761739001010010D2212"));
        assertNull(StringUtils.extractExpiration("4761739001010010=22"));
    }

    @Test
    public void dolKeepsWholePairs() {
        // The expected outputs drop trailing FF or 00 padding and a tag that has no length, while
        // keeping the whole tag-length pairs before them.
        assertEquals("9F02065F2A029A039F3704", DOLUtil.removeInvalid("9F02065F2A029A039F3704FFFFFFFF"));
        assertEquals("9F0206", DOLUtil.removeInvalid("9F020600000000"));
        assertEquals("9F0206", DOLUtil.removeInvalid("9F02069F37"));
        assertEquals("", DOLUtil.removeInvalid(null));
        assertArrayEquals(new byte[0], BytesUtil.hex2bytes(DOLUtil.removeInvalid("FFFF")));
    }
}
