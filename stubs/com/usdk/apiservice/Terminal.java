// Stand-in for the terminal's hardware behind the device service (card slots, contactless field,
// magnetic head, keyboard, key store, param file, LEDs): the control panel tests and the example use.
package com.usdk.apiservice;

import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.pinpad.KAPId;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** All static and guarded by {@link #LOCK}; every change wakes the waiting readers. */
public final class Terminal {
    static final Object LOCK = new Object();
    /** Reader status: no card (or not powered). */
    static final int NO_CARD = 0xE1;

    static Card icc;
    static final Card[] sams = new Card[8];
    static Card field;
    static Integer rfFail;
    static final LinkedList<String[]> swipes = new LinkedList<>();
    static final LinkedList<String> keyboard = new LinkedList<>();
    /** Key areas by (region, kap, keySystem). */
    static final Map<List<Integer>, Keys> keys = new HashMap<>();
    static final Map<String, String> params = new HashMap<>();
    static final Set<Integer> leds = new HashSet<>();
    static final List<KAPId> kaps = new ArrayList<>();

    static {
        kaps.add(new KAPId(0, 0));
    }

    private Terminal() {
    }

    /** No cards, keys, params or keyboard entries, LEDs off; running searches, PIN entry and EMV end. */
    public static void reset() {
        EmvKernel.INSTANCE.stopEMV();
        Readers.stopAll();
        PinpadDevice.stopEntry();
        synchronized (LOCK) {
            icc = null;
            field = null;
            rfFail = null;
            Arrays.fill(sams, null);
            swipes.clear();
            keyboard.clear();
            keys.clear();
            params.clear();
            leds.clear();
            kaps.clear();
            kaps.add(new KAPId(0, 0));
            LOCK.notifyAll();
        }
    }

    /** A chip card into the contact slot. */
    public static void insert(Card c) {
        synchronized (LOCK) {
            icc = c;
            c.powered = false;
            LOCK.notifyAll();
        }
    }

    /** The chip card out of the contact slot. */
    public static void remove() {
        synchronized (LOCK) {
            if (icc != null) {
                icc.powered = false;
            }
            icc = null;
            LOCK.notifyAll();
        }
    }

    /** A swipe for the running or next magnetic search. */
    public static void swipe(String track1, String track2, String track3) {
        synchronized (LOCK) {
            swipes.add(new String[]{track1, track2, track3});
            LOCK.notifyAll();
        }
    }

    /** A contactless card in the field until a search takes it. */
    public static void tap(Card c) {
        synchronized (LOCK) {
            field = c;
            c.powered = false;
            LOCK.notifyAll();
        }
    }

    /** A SAM into slot 0..7 (null empties it). */
    public static void sam(int slot, Card c) {
        synchronized (LOCK) {
            sams[slot] = c;
        }
    }

    /** The next contactless search fails with this code. */
    public static void rfFail(int code) {
        synchronized (LOCK) {
            rfFail = code;
            LOCK.notifyAll();
        }
    }

    /** Keyboard entries, one per PIN entry: digits, "" (enter alone) or null (cancel). */
    public static void type(String... entries) {
        synchronized (LOCK) {
            keyboard.addAll(entries == null ? Arrays.asList((String) null) : Arrays.asList(entries));
            LOCK.notifyAll();
        }
    }

    public static void masterKey(int region, int kap, int keyId, byte[] key) {
        synchronized (LOCK) {
            area(region, kap, 0).master.put(keyId, key.clone());
        }
    }

    /** A DUKPT key: initial PIN encryption key and initial KSN (10 bytes). */
    public static void dukpt(int region, int kap, int keyId, byte[] ipek, byte[] ksn) {
        synchronized (LOCK) {
            area(region, kap, 1).dukpt.put(keyId, new PinpadDevice.Dukpt(ipek.clone(), ksn.clone()));
        }
    }

    /** An entry of the terminal's param file. */
    public static void param(String name, String value) {
        synchronized (LOCK) {
            params.put(name, value);
        }
    }

    public static boolean led(int n) {
        synchronized (LOCK) {
            return leds.contains(n);
        }
    }

    static Keys area(int region, int kap, int keySystem) {
        return keys.computeIfAbsent(Arrays.asList(region, kap, keySystem), k -> new Keys());
    }

    /** The keys of one key area. */
    static final class Keys {
        final Map<Integer, byte[]> master = new HashMap<>();
        final Map<Integer, byte[]> working = new HashMap<>();
        final Map<Integer, PinpadDevice.Dukpt> dukpt = new HashMap<>();
    }

    /** A card: its applications and data, offline PIN, CVM and decision; it answers APDUs itself. */
    public static final class Card {
        byte[] atr = {0x3B, 0x00};
        final List<String[]> apps = new ArrayList<>();
        final Map<String, String> tags = new LinkedHashMap<>();
        String pin;
        int tries;
        int maxTries;
        int cvm;
        int decision;
        boolean magStripe;
        Integer error;
        String errorDetail = "";
        int capkIndex;
        /** Session state: powered, PIN verified; the application transaction counter. */
        boolean powered;
        boolean verified;
        int atc;
        final byte[] acKey = new byte[16];

        public Card() {
            new SecureRandom().nextBytes(acKey);
        }

        public Card atr(String hex) {
            atr = hex(hex);
            return this;
        }

        public Card app(String aidHex, String label, int priority) {
            apps.add(new String[]{aidHex.toUpperCase(), label, Integer.toString(priority)});
            return this;
        }

        public Card tag(String tag, String hex) {
            tags.put(tag.toUpperCase(), hex.toUpperCase());
            return this;
        }

        public Card pin(String pin, int tries) {
            this.pin = pin;
            this.tries = tries;
            // A tries count of 0 gives a blocked card: VERIFY answers 6983 at once.
            this.maxTries = tries > 0 ? tries : 3;
            return this;
        }

        /** 0 none, 1 offline PIN, 2 online PIN, 3 signature, 4 signature + online PIN. */
        public Card cvm(int cvm) {
            this.cvm = cvm;
            return this;
        }

        /** First GENERATE AC: 0 AAC, 1 TC, 2 ARQC. */
        public Card decision(int acType) {
            this.decision = acType;
            return this;
        }

        public Card magStripe(boolean magStripe) {
            this.magStripe = magStripe;
            return this;
        }

        /** The kernel ends the transaction with this status; detail is DF91810F. */
        public Card error(int status, String detail) {
            this.error = status;
            this.errorDetail = detail == null ? "" : detail;
            return this;
        }

        public Card capkIndex(int index) {
            this.capkIndex = index;
            return this;
        }

        /** Answers an APDU: SELECT by name, VERIFY (plaintext PIN), else 6D00. */
        ApduResponse apdu(byte[] c) {
            synchronized (LOCK) {
                if (!powered) {
                    return new ApduResponse(null, (byte) 0, (byte) 0, NO_CARD);
                }
                // SELECT by name (INS A4, P1 04) matches the sent AID as a prefix, so a partial
                // name selects the first listed app starting with it.
                if (c.length >= 5 && c[1] == (byte) 0xA4 && c[2] == 4 && c.length >= 5 + (c[4] & 0xFF)) {
                    String aid = hexString(Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)));
                    for (String[] app : apps) {
                        if (app[0].startsWith(aid)) {
                            byte[] a5 = tlv(0xA5, tlv(0x50, app[1].getBytes()));
                            return sw(tlv(0x6F, concat(tlv(0x84, hex(app[0])), a5)), 0x9000);
                        }
                    }
                    return sw(null, 0x6A82);
                }
                // VERIFY with P2 80 takes an 8-byte plaintext PIN block (nibble 2, PIN length,
                // digits); its filler is not checked.
                if (c.length >= 13 && c[1] == 0x20 && c[3] == (byte) 0x80) {
                    return sw(null, verify(hexString(Arrays.copyOfRange(c, 5, 13))));
                }
                // 6D00 is ISO 7816 "instruction not supported"; this card answers no other
                // command.
                return sw(null, 0x6D00);
            }
        }

        private int verify(String block) {
            // A wrong PIN gives 63Cx with x tries left, e.g. 63C2 after one miss out of 3.
            if (pin == null || tries == 0) {
                return 0x6983;
            }
            int len = Character.digit(block.charAt(1), 16);
            if (block.charAt(0) == '2' && len >= 4 && 2 + len <= 16 && block.substring(2, 2 + len).equals(pin)) {
                verified = true;
                tries = maxTries;
                return 0x9000;
            }
            verified = false;
            tries--;
            return 0x63C0 | tries;
        }

        /** Starts a card session (power up). */
        void powerUp() {
            powered = true;
            verified = false;
        }

        private static ApduResponse sw(byte[] data, int sw) {
            return new ApduResponse(data, (byte) (sw >> 8), (byte) sw, 0);
        }
    }

    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length > 127) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] hex(String s) {
        if (s == null || s.length() % 2 != 0 || !s.matches("\\p{XDigit}*")) {
            throw new IllegalArgumentException("not hex: " + s);
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
