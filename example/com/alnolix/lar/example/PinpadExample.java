/*
 * Drives one chip sale through the Pinpad API under Robolectric and prints each result. The
 * Terminal class's static calls first set up the key, the card and the PIN to be typed. The test
 * then shadows the application so that binding the device service's intent returns a
 * USDKDeviceService binder, and passes that context to Pinpad.build. The pinpad is opened, one AID
 * record is loaded, and GCR, GOC and FNC run before the pinpad closes with a message. getCard and
 * goOnChip answer through the handler into a queue, so each is followed by one result() call
 * before the next command is sent.
 */
package com.alnolix.lar.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.Terminal;
import com.usdk.apiservice.USDKDeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's part on the stand-in terminal: a chip sale with an online PIN, approved by the host.
 * Run with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PinpadExample {
    private static final String SERVICE = "com.usdk.apiservice";
    private static final String MASTER_KEY = "0123456789ABCDEFFEDCBA9876543210";
    private static final String WORKING_KEY = "9BE3D5A47D5B9A2D9BE3D5A47D5B9A2D";

    /**
     * Unbounded, so the handler's add never blocks whatever thread the pinpad delivers results on.
     */
    private final LinkedBlockingQueue<PinpadOutput> results = new LinkedBlockingQueue<>();

    /**
     * Right-pads with c up to size and returns longer strings unchanged, with no truncation;
     * pad("MASTERCARD", 16, ' ') gives the ten letters plus six spaces.
     */
    private static String pad(String s, int size, char c) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < size) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Waits up to 60 seconds for the next asynchronous output; on a timeout it prints and returns
     * null rather than failing the test here.
     */
    private PinpadOutput result() throws InterruptedException {
        PinpadOutput out = results.poll(60, TimeUnit.SECONDS);
        System.out.println(out);
        return out;
    }

    @Test
    public void chipSale() throws Exception {
        // The terminal: a master key, a chip card asking for an online PIN and going online, a PIN to type.
        Terminal.reset();
        // Terminal state is static, so it is set after reset and before the pinpad is built and
        // opened.
        Terminal.masterKey(0, 0, 5, BytesUtil.hex2bytes(MASTER_KEY));
        // The card's application identifier is the same one written into the AID table record
        // below, so the chip flow can match the card to that record.
        Terminal.insert(new Terminal.Card().app("A0000000041010", "MASTERCARD", 1)
                .tag("57", "5413330089010434D2512201000000000F").tag("5A", "5413330089010434")
                .tag("5F20", "4A4F484E20534D495448").tag("5F24", "251231").tag("5F28", "0076")
                .tag("5F30", "0201").tag("5F34", "01").tag("9F08", "0002")
                .cvm(2).decision(2));
        // The digits that the online PIN entry during GOC will read.
        Terminal.type("1234");

        // The host's part: the device service's intent resolves to the stand-in.
        Application app = RuntimeEnvironment.getApplication();
        // The explicit package makes this intent match the one registered with the shadow below,
        // so a bind request for the service gets the given binder.
        Intent intent = new Intent(SERVICE).setPackage(SERVICE);
        ComponentName cn = new ComponentName(SERVICE, SERVICE + ".USDKDeviceService");
        // Robolectric hands this component name and binder to any bindService call made with an
        // equal intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, new USDKDeviceService().onBind(intent));
        Map<String, Object> params = new HashMap<>();
        // startService is answered with the component name without starting anything, while
        // bindService still goes to the shadowed application through the wrapper.
        params.put(Pinpad.PARAM_CONTEXT, new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                return cn;
            }
        });

        PinpadCallbacks callbacks = new PinpadCallbacks() {
            @Override
            public void onShowMessage(int id, String msg) {
                System.out.println("message " + id + (msg == null ? "" : ": " + msg));
            }

            @Override
            public void onShowMenu(int id, String title, String[] labels, MenuResult result) {
                // Every menu is answered with PP_OK and index 0, so the first label is always
                // chosen.
                result.setResult(Pinpad.PP_OK, 0);
            }
        };
        // Each asynchronous output is queued for result() to take in order.
        PinpadOutputHandler handler = results::add;

        Pinpad pp = Pinpad.build(params, callbacks);
        // The bare result code of open is wrapped in an OPN output only so it prints like the
        // others.
        System.out.println(new PinpadOutput(PinpadOutput.OPN, pp.open()));

        // One AID record built field by field with fixed widths; pad("A0000000041010", 32, '0')
        // fills the 14 identifier digits with 18 zeros.
        String aid = "1" + "01" + "01" + "07" + pad("A0000000041010", 32, '0') + "01" + pad("MASTERCARD", 16, ' ')
                + "03" + "0002" + "0002" + "0002" + "076" + "986" + "2" + pad("MERCHANT01", 15, ' ') + "5999"
                + "TERM0001" + "E0F8C8" + "6000F0A001" + "22" + "FC50BC8800" + "0000000000" + "FC50BCF800"
                + "00000000" + "R" + "0" + "0" + "00002710" + "00000000" + "00001388" + "0002"
                + pad("9F02069F3704", 40, 'F') + pad("9F3704", 40, 'F') + "FC50BC8800" + "0000000000"
                + "FC50BCF800" + "0";
        // APOSPinpad accepts exactly twelve digits here: "01" and "0000000001" are passed to the
        // table controller separately.
        System.out.println(new PinpadOutput(PinpadOutput.TLI, pp.tableLoadInit("01" + "0000000001")));
        // The record goes as acquirer "01", then its length as three digits from %03d (a
        // 250-character record gives "250"), then the record itself.
        System.out.println(new PinpadOutput(PinpadOutput.TLR, pp.tableLoadRec("01" + String.format("%03d", aid.length()) + aid)));
        System.out.println(new PinpadOutput(PinpadOutput.TLE, pp.tableLoadEnd()));
        // Reads the timestamp stored for acquirer 01 once loading has ended.
        System.out.println(pp.getTimeStamp("01"));

        // GCR: acquirer 01, any application, 10.00, date, time, table version, no filter.
        pp.getCard("01" + "00" + "000000001000" + "261213" + "101500" + "0000000001" + "00", handler);
        // Takes the GCR output before GOC is sent, which keeps the outputs in step with the
        // commands.
        result();

        // GOC: amount, no cashback, 3DES MK/WK PIN key 00 with its working key; asks for 9F26, 9F27 and 95.
        pp.goOnChip("000000001000" + "000000000000" + "0" + "1" + "0" + "1" + "00" + WORKING_KEY + "0"
                + "00000000" + "00" + "00000000" + "00" + "000", "0049F269F27", "00195", handler);
        // APOSPinpad joins the three GOC strings with no separator, so each is already written at
        // its full width; the PIN typed earlier is read during this step.
        result();

        // FNC: the host approved (status 0, code "00"), asking for 9F26 and 95.
        System.out.println(pp.finishChip("0" + "0" + "00" + "000" + "000", "0039F2695"));
        // close(message) shows the text first and closes only if that display succeeded.
        System.out.println(new PinpadOutput(PinpadOutput.CLO, pp.close("THANK YOU")));
    }
}
