/*
 * Acts as the host for the pinpad tests. It gives the pinpad a Context whose service binding
 * returns the device service binder, opens the pinpad with a master key already loaded, and
 * implements both callbacks. Results go into a blocking queue that next reads. Messages go into a
 * list whose writes hold the instance lock that awaitMessage also takes. Static builders produce
 * the fixed-width GCR, GOC, AID and CAPK inputs, and des builds and checks encrypted fields. open
 * must come before load, table or any pinpad call.
 */
package com.alnolix.lar.bc.apos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.Terminal;
import com.usdk.apiservice.USDKDeviceService;

import org.robolectric.RuntimeEnvironment;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host app on the stand-in terminal: binds the device service, builds and opens the
 * pinpad, records messages and results.
 */
class Harness implements PinpadCallbacks, PinpadOutputHandler {
    /**
     * Used both as the intent action and as its package; startService below matches on both.
     */
    static final String SERVICE = "com.usdk.apiservice";
    static final String VISA = "A0000000031010";
    static final String MASTER = "A0000000041010";
    /**
     * open loads MK into key slot 5. WK is the working key, which goc and the PIN tests send
     * encrypted under MK.
     */
    static final String MK = "0123456789ABCDEFFEDCBA9876543210";
    static final String WK = "1A2B3C4D5E6F70811A2B3C4D5E6F7081";
    static final String PAN = "5413330089010434";

    /**
     * Each entry is the id alone or "id:text", e.g. "0:ENTER PIN".
     */
    final List<String> messages = new ArrayList<>();
    final LinkedBlockingQueue<PinpadOutput> outputs = new LinkedBlockingQueue<>();
    /**
     * The labels of the last menu shown; choice is the index answered to every menu.
     */
    String[] menu;
    int choice = 0;
    Pinpad pinpad;

    /** The host's part: the service intent resolves to the stand-in, whose binder Robolectric hands out. */
    static Context context() {
        Application app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(SERVICE).setPackage(SERVICE);
        final ComponentName cn = new ComponentName(SERVICE, SERVICE + ".USDKDeviceService");
        // Robolectric answers a bindService for this intent with the binder of a new
        // USDKDeviceService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, new USDKDeviceService().onBind(intent));
        return new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                // Only the device service intent gets its component name back; any other intent
                // gets null.
                return SERVICE.equals(service.getAction()) && SERVICE.equals(service.getPackage()) ? cn : null;
            }
        };
    }

    /**
     * Extra parameters come as key, value pairs, and an odd count throws
     * ArrayIndexOutOfBoundsException. Terminal.reset clears what an earlier test set, and the
     * master key goes into slot 5 before the pinpad is built.
     */
    Harness open(Object... params) {
        Terminal.reset();
        Map<String, Object> map = new HashMap<>();
        map.put(Pinpad.PARAM_CONTEXT, context());
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        Terminal.masterKey(0, 0, 5, BytesUtil.hex2bytes(MK));
        pinpad = Pinpad.build(map, this);
        assertNotNull(pinpad);
        assertEquals(Pinpad.PP_OK, pinpad.open());
        return this;
    }

    void close() {
        // pinpad is still null if the test never called open.
        if (pinpad != null) {
            pinpad.close();
        }
    }

    @Override
    public synchronized void onShowMessage(int id, String msg) {
        messages.add(id + (msg == null ? "" : ":" + msg));
    }

    @Override
    public void onShowMenu(int id, String title, String[] labels, MenuResult result) {
        menu = labels;
        // Every menu is answered at once with PP_OK and choice.
        result.setResult(Pinpad.PP_OK, choice);
    }

    @Override
    public void onPinpadResult(PinpadOutput output) {
        outputs.add(output);
    }

    /** The next result, within 20 s. */
    PinpadOutput next() throws InterruptedException {
        // Fails the test if no result arrives within 20 s, so each wait is bounded.
        PinpadOutput out = outputs.poll(20, TimeUnit.SECONDS);
        assertNotNull("no result", out);
        return out;
    }

    /** Waits up to 20 s for a message to be shown. */
    void awaitMessage(String message) throws InterruptedException {
        // 200 tries, 100 ms apart, give the 20 s. The lock is held only for the check, so
        // onShowMessage is not blocked during the sleep.
        for (int i = 0; i < 200; i++) {
            synchronized (this) {
                if (messages.contains(message)) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no message " + message + " in " + messages);
    }

    /**
     * Adds c at the end (right) or at the front until s reaches size; a longer s is returned
     * unchanged. pad("1000", 12, '0', false) gives "000000001000".
     */
    static String pad(String s, int size, char c, boolean right) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < size) {
            if (right) sb.append(c); else sb.insert(0, c);
        }
        return sb.toString();
    }

    /** An AID record: contactless mode, limit (hex cents) and selection mode as given. */
    static String aid(String acq, String idx, String aid, String appType, String label, String ctlsMode,
                      String ctlsLimit) {
        // The AID length field counts bytes in two digits: MASTER has 14 hex digits, giving 07,
        // and the AID is then zero-padded to 32. ctlsLimit is hex cents, so 00002710 is 10000
        // cents.
        return "1" + acq + idx + String.format("%02d", aid.length() / 2) + pad(aid, 32, '0', true) + appType
                + pad(label, 16, ' ', true) + "03" + "0002" + "0002" + "0002" + "076" + "986" + "2"
                + pad("MERCHANT01", 15, ' ', true) + "5999" + "TERM0001" + "E0F8C8" + "6000F0A001" + "22"
                + "FC50BC8800" + "0000000000" + "FC50BCF800" + "00000000" + "R" + "0" + ctlsMode + ctlsLimit
                + "00000000" + "00001388" + "0002" + pad("9F02069F3704", 40, 'F', true)
                + pad("9F3704", 40, 'F', true) + "FC50BC8800" + "0000000000" + "FC50BCF800" + "0";
    }

    static String capk(String acq, String idx, String rid, String index, String mod) {
        // The modulus length counts bytes in three digits, so "C0FFEE" gives 003 before the zero
        // padding to 496.
        return "2" + acq + idx + rid + index + "1" + "030000" + String.format("%03d", mod.length() / 2)
                + pad(mod, 496, '0', true) + "1" + pad("", 40, '0', true);
    }

    /** 3DES-ECB (2-key) of hex data; decrypt when not encrypt. */
    static String des(String key, String data, boolean encrypt) throws Exception {
        // With NoPadding, data must be whole 8-byte blocks. The 16-byte key is extended with its
        // first 8 bytes to the 24 bytes DESede takes (K1 K2 K1).
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(BytesUtil.hex2bytes(key + key.substring(0, 16)), "DESede"));
        return BytesUtil.bytes2HexString(c.doFinal(BytesUtil.hex2bytes(data)));
    }

    /** A chip card of the MASTER app with its data. */
    static Terminal.Card card() {
        // Tag 57 uses D as the track 2 separator; GCR outputs show it as '='.
        return new Terminal.Card().app(MASTER, "MASTERCARD", 1).tag("57", PAN + "D2512201000000000F")
                .tag("5A", PAN).tag("5F20", "4A4F484E20534D495448").tag("5F24", "251231").tag("5F28", "0076")
                .tag("5F30", "0201").tag("5F34", "01").tag("9F08", "0002");
    }

    /** Loads the MASTER AID (contactless kernel 2 up to 100.00) for acquirer 01, version 1. */
    Harness table() {
        load("01", "0000000001", aid("01", "01", MASTER, "01", "MASTERCARD", "3", "00002710"));
        return this;
    }

    /** GOC input: the amount, 3DES MK/WK PIN key 00 with WK under MK, the tags asked for. */
    static String goc(String amount, String tags) throws Exception {
        // The amount is left-padded to 12 digits. The tag count is in bytes, so "9F26" sends 002.
        return pad(amount, 12, '0', false) + "000000000000" + "0" + "1" + "0" + "1" + "00" + des(MK, WK, true) + "0"
                + "00000000" + "00" + "00000000" + "00" + "000" + String.format("%03d", tags.length() / 2) + tags + "000";
    }

    /** TLI, TLR with the records, TLE. */
    void load(String acq, String version, String... records) {
        // The record count is written as two digits, and each record follows its three-digit
        // length. Init, records and end must each return PP_OK. More than 99 records, or a record
        // over 999 characters, would widen its field.
        StringBuilder tlr = new StringBuilder(String.format("%02d", records.length));
        for (String r : records) {
            tlr.append(String.format("%03d", r.length())).append(r);
        }
        assertEquals(Pinpad.PP_OK, pinpad.tableLoadInit(acq + version));
        assertEquals(Pinpad.PP_OK, pinpad.tableLoadRec(tlr.toString()));
        assertEquals(Pinpad.PP_OK, pinpad.tableLoadEnd());
    }

    /** GCR input: acquirer, card type, amount, date, time, version, no (acq, index) list. */
    static String gcr(String acq, String amount, String version) {
        // gcr("01", "1000", V1) starts "0100000000001000", followed by the fixed date and time,
        // the version and a zero-length list.
        return acq + "00" + pad(amount, 12, '0', false) + "261213" + "101500" + version + "00";
    }
}
