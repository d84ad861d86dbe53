/*
 * Implements the Pinpad commands on the terminal's device service by passing them to helpers that
 * open() builds: the PIN controller for keys and PIN entry, the table controller for AID tables
 * and timestamps, the card controller for GCR, GOC and FNC, and the event controller for CKE and
 * RMC. Every public command first checks the opened flag and answers PP_NOTOPEN, alone or in an
 * output, before open or after close. Commands taking a handler return a code at once and deliver
 * their output later. genericCmd routes tagged command strings to the same methods. abort stops
 * whatever PIN entry, event, card or direct chip work is under way.
 */
package com.alnolix.lar.bc.apos;

import android.content.Context;
import android.os.Build;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.apos.sal.KeyMapper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.apos.chip.ChipCommander;
import com.alnolix.lar.bc.apos.emv.UEMVWrapper;
import com.alnolix.lar.bc.common.TableController;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pinpad of the APOS terminal, on the terminal's device service.
 */
public class APOSPinpad extends Pinpad {
    private static final Logger LOG = LoggerFactory.getLogger("APOSPinpad");

    /**
     * Reported in the GIN output.
     */
    private static final String SPEC_VERSION = "1.08";
    private static final String LIBRARY_VERSION = "1.0.0";

    /**
     * Set by open and cleared by close; the helpers are only built by open, which is why every
     * command tests this first.
     */
    private boolean opened = false;
    private APOSPinpadController pin;
    private TableController table;
    private APOSCardController card;
    private APOSEventController event;
    /**
     * The commander last used by chipDirect, kept so abort can stop it; it is not cleared
     * afterwards.
     */
    private ChipCommander chip;

    /** Available for TYPE_AUTO and TYPE_APOS when the device service starts and binds. */
    @Override
    public boolean check() {
        // A missing device type is accepted like TYPE_AUTO; binding is tried only when the device
        // helper's init succeeds.
        Object type = getProperties().get(PARAM_DEVICE_TYPE);
        if (type != null && !type.equals(TYPE_AUTO) && !type.equals(TYPE_APOS)) {
            return false;
        }
        Context context = (Context) getProperties().get(PARAM_CONTEXT);
        return DeviceHelper.me().init(context) && DeviceHelper.me().bindService();
    }

    @Override
    public int open() {
        if (opened) {
            return PP_ALREADYOPEN;
        }
        // The PIN controller is built first because the card and event controllers take it, and
        // the table controller before the card controller for the same reason.
        pin = new APOSPinpadController(this, new KeyMapper(getProperties()), getCallbacks());
        table = new TableController((Context) getProperties().get(PARAM_CONTEXT));
        card = new APOSCardController(this, new UEMVWrapper(), table, pin, getCallbacks());
        event = new APOSEventController(pin, getCallbacks());
        opened = true;
        return PP_OK;
    }

    @Override
    public int close() {
        if (!opened) {
            return PP_NOTOPEN;
        }
        // Pending operations are stopped before the table is closed and the service unbound; a
        // later open builds fresh helpers.
        abort();
        table.close();
        DeviceHelper.me().unbindService();
        opened = false;
        return PP_OK;
    }

    @Override
    public int close(String message) {
        // A display failure such as PP_INVPARM for overlong text is returned with the pinpad still
        // open.
        int ret = display(message);
        return ret == PP_OK ? close() : ret;
    }

    @Override
    public int display(String parameters) {
        if (!opened) {
            return PP_NOTOPEN;
        }
        try {
            // The 32-character alphanumeric field is used only as a check: text it rejects throws
            // and becomes PP_INVPARM, and the field is then discarded.
            DataAlphaNumeric.A(32).putString(parameters);
        } catch (Exception e) {
            return PP_INVPARM;
        }
        getCallbacks().onShowMessage(PP_OK, parameters);
        return PP_OK;
    }

    @Override
    public int displayEx(String parameters) {
        if (!opened) {
            return PP_NOTOPEN;
        }
        try {
            // The first three digits must equal the length of the rest: "005HELLO" gives 5 == 8 -
            // 3 and shows "HELLO". Non-digits, strings shorter than three characters and null all
            // throw a RuntimeException and end in PP_INVPARM.
            if (Integer.parseInt(parameters.substring(0, 3)) == parameters.length() - 3) {
                getCallbacks().onShowMessage(PP_OK, parameters.substring(3));
                return PP_OK;
            }
        } catch (RuntimeException e) {
            LOG.error("displayEx: ", e);
        }
        return PP_INVPARM;
    }

    @Override
    public int getPIN(String parameters, PinpadOutputHandler handler) {
        return opened ? pin.getPIN(parameters, handler) : PP_NOTOPEN;
    }

    /** APOS reports no key events. */
    @Override
    public int getKey(PinpadOutputHandler handler) {
        // Once open, this always answers PP_INVMODEL.
        return opened ? PP_INVMODEL : PP_NOTOPEN;
    }

    @Override
    public int getCard(String parameters, PinpadOutputHandler handler) {
        return opened ? card.get(parameters, handler) : PP_NOTOPEN;
    }

    @Override
    public int resumeGetCard() {
        return opened ? card.resume() : PP_NOTOPEN;
    }

    /**
     * Null becomes empty, longer text is cut to size, and ' ' is given as the field's fill
     * character, so each field keeps its fixed width.
     */
    private static FixedField text(int size, String value) {
        String v = value == null ? "" : value;
        return FixedField.field(DataAlphaNumeric.A(size).putString(v.length() > size ? v.substring(0, size) : v), ' ');
    }

    /** GIN 00: manufacturer, model, contactless, firmware, spec and library versions, serial. */
    @Override
    public PinpadOutput getInfo(String parameters) {
        if (!opened) {
            return new PinpadOutput(PinpadOutput.GIN, PP_NOTOPEN);
        }
        if (!"00".equals(parameters)) {
            return new PinpadOutput(PinpadOutput.GIN, PP_INVPARM);
        }
        // The widths add up to a 100-character answer: 20 + 19 + 1 + 20 + 4 + 16 + 20.
        Format info = new Format(text(20, Build.MANUFACTURER), text(19, Build.MODEL), text(1, "C"),
                text(20, DeviceHelper.me().build()), text(4, SPEC_VERSION), text(16, LIBRARY_VERSION),
                text(20, Build.SERIAL));
        return new PinpadOutput(PinpadOutput.GIN, info.toString(), PP_OK);
    }

    @Override
    public int checkEvent(String parameters, PinpadOutputHandler handler) {
        return opened ? event.check(parameters, handler) : PP_NOTOPEN;
    }

    @Override
    public int tableLoadInit(String parameters) {
        if (!opened) {
            return PP_NOTOPEN;
        }
        // "010000000001" passes the check and is split into "01" and "0000000001"; null or any
        // other length is rejected.
        if (parameters == null || !parameters.matches("\\d{12}")) {
            return PP_INVPARM;
        }
        table.loadInit(parameters.substring(0, 2), parameters.substring(2));
        return PP_OK;
    }

    @Override
    public int tableLoadRec(String parameters) {
        return opened ? table.loadRecords(parameters) : PP_NOTOPEN;
    }

    @Override
    public int tableLoadEnd() {
        return opened ? table.loadEnd() : PP_NOTOPEN;
    }

    @Override
    public int goOnChip(String parameters, PinpadOutputHandler handler) {
        return opened ? card.chip(parameters, handler) : PP_NOTOPEN;
    }

    @Override
    public int goOnChip(String g1, String g2, String ctx, PinpadOutputHandler handler) {
        // Plain concatenation, so each part must already have the width the single-string form
        // expects.
        return goOnChip(g1 + g2 + ctx, handler);
    }

    /**
     * CHP: slot N1 (0 chip card, 1-8 SAM 0-7, 9 contactless), operation N1 (0 power on, 1 APDU,
     * 2 power off), LLL + APDU; answers LLL + response through the handler.
     */
    @Override
    public int chipDirect(String parameters, final PinpadOutputHandler handler) {
        if (!opened) {
            return PP_NOTOPEN;
        }
        DataNumber slot = DataNumber.N(1);
        DataNumber operation = DataNumber.N(1);
        DynamicField apdu = new DynamicField(DataNumber.N(3));
        try {
            // Parses slot and operation as one digit each and the APDU as a three-digit length
            // followed by its data; anything unparseable is PP_INVPARM.
            new Format(FixedField.field(slot), FixedField.field(operation), apdu).feed(parameters);
        } catch (Exception e) {
            return PP_INVPARM;
        }
        final int op = operation.getInt();
        final ChipCommander commander = ChipCommander.forSlot(slot.getInt());
        // Rejects a slot with no commander, an operation above 2, and an APDU command with no
        // data.
        if (commander == null || op > 2 || op == 1 && apdu.getData().getString().isEmpty()) {
            return PP_INVPARM;
        }
        // The code reported on failure depends on the slot: 0 gives PP_NOCARD, 9 gives
        // PP_ERRCTLSS, and any SAM slot gives PP_NOSAM.
        final int error = slot.getInt() == 0 ? PP_NOCARD : slot.getInt() == 9 ? PP_ERRCTLSS : PP_NOSAM;
        final byte[] command = op == 1 ? ((DataHex) apdu.getData()).getHex() : null;
        // Stored before the thread starts so that abort can stop an operation still running.
        chip = commander;
        // The caller gets PP_OK at once; the single output reaches the handler from this new
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A power off leaves this empty array, so a successful power off answers "000".
                byte[] response = new byte[0];
                if (op == 0) {
                    response = commander.powerOn();
                } else if (op == 1) {
                    response = commander.command(command);
                } else {
                    commander.powerOff();
                }
                if (commander.getStatus() != 0 || response == null) {
                    handler.onPinpadResult(new PinpadOutput(PinpadOutput.CHP, error));
                    return;
                }
                // The length counts bytes while the data is hex: a two-byte response 90 00 gives
                // "002" followed by "9000".
                DataString size = DataNumber.N(3).putInt(response.length);
                DynamicField out = new DynamicField(size);
                out.build().getData().putString(BytesUtil.bytes2HexString(response));
                handler.onPinpadResult(new PinpadOutput(PinpadOutput.CHP, new Format(out).toString(), PP_OK));
            }
        }).start();
        return PP_OK;
    }

    @Override
    public PinpadOutput encryptBuffer(String parameters) {
        return opened ? pin.encryptBuffer(parameters) : new PinpadOutput(PinpadOutput.ENB, PP_NOTOPEN);
    }

    /**
     * Failure codes are also sent to the handler, so an asynchronous command seen through
     * genericCmd yields exactly one output either way; PP_OK means the command will deliver it
     * itself.
     */
    private int later(String tag, int ret, PinpadOutputHandler handler) {
        if (ret != PP_OK) {
            handler.onPinpadResult(new PinpadOutput(tag, ret));
        }
        return ret;
    }

    /** GEN: a command's tag, then its input; its output goes to the handler. */
    @Override
    public int genericCmd(String parameters, PinpadOutputHandler handler) {
        if (!opened) {
            return PP_NOTOPEN;
        }
        if (parameters == null || parameters.length() < 3) {
            return PP_INVPARM;
        }
        // "GIN00" gives tag "GIN" and input "00".
        String tag = parameters.substring(0, 3);
        String in = parameters.substring(3);
        PinpadOutput out;
        switch (tag) {
            // These commands answer through the handler on their own; the cases after them build
            // an output that is handed over at the end of the method.
            case PinpadOutput.GCR: return later(tag, getCard(in, handler), handler);
            case PinpadOutput.GOC: return later(tag, goOnChip(in, handler), handler);
            case PinpadOutput.GPN: return later(tag, getPIN(in, handler), handler);
            case PinpadOutput.CKE: return later(tag, checkEvent(in, handler), handler);
            case PinpadOutput.RMC: return later(tag, removeCard(in, handler), handler);
            case PinpadOutput.CHP: return later(tag, chipDirect(in, handler), handler);
            case PinpadOutput.GKY: return later(tag, getKey(handler), handler);
            case PinpadOutput.GIN: out = getInfo(in); break;
            case PinpadOutput.ENB: out = encryptBuffer(in); break;
            case PinpadOutput.FNC: out = finishChip(in); break;
            case PinpadOutput.GDU: out = getDUKPT(in); break;
            case PinpadOutput.DWK: out = defineWKPAN(in); break;
            case PinpadOutput.GTS: out = getTimeStamp(in); break;
            case PinpadOutput.DSP: out = new PinpadOutput(tag, display(in)); break;
            case PinpadOutput.DEX: out = new PinpadOutput(tag, displayEx(in)); break;
            case PinpadOutput.TLI: out = new PinpadOutput(tag, tableLoadInit(in)); break;
            case PinpadOutput.TLR: out = new PinpadOutput(tag, tableLoadRec(in)); break;
            case PinpadOutput.TLE: out = new PinpadOutput(tag, tableLoadEnd()); break;
            case PinpadOutput.CNG: out = new PinpadOutput(tag, changeParameter(in)); break;
            // An empty input closes without showing a message.
            case PinpadOutput.CLO: out = new PinpadOutput(tag, in.isEmpty() ? close() : close(in)); break;
            // An unknown tag returns PP_INVPARM without calling the handler.
            default: return PP_INVPARM;
        }
        handler.onPinpadResult(out);
        return out.getResultCode();
    }

    @Override
    public int removeCard(String parameters, PinpadOutputHandler handler) {
        return opened ? event.remove(parameters, handler) : PP_NOTOPEN;
    }

    @Override
    public PinpadOutput finishChip(String parameters) {
        return opened ? card.finish(parameters) : new PinpadOutput(PinpadOutput.FNC, PP_NOTOPEN);
    }

    @Override
    public PinpadOutput finishChip(String g1, String approved) {
        return finishChip(g1 + approved);
    }

    @Override
    public PinpadOutput getDUKPT(String parameters) {
        return opened ? pin.getDUKPT(parameters) : new PinpadOutput(PinpadOutput.GDU, PP_NOTOPEN);
    }

    /** DWK: from a set key on, the PAN in GCR and CKE outputs is encrypted. */
    @Override
    public PinpadOutput defineWKPAN(String codeAndKey) {
        if (!opened) {
            return new PinpadOutput(PinpadOutput.DWK, PP_NOTOPEN);
        }
        PinpadOutput out = pin.defineWKPAN(codeAndKey);
        // The card and event controllers switch to encrypted PANs only after the PIN controller
        // has accepted a key, not when code "0" is sent.
        if (out.getResultCode() == PP_OK && !"0".equals(codeAndKey)) {
            card.enableSecure();
            event.enableSecure();
        }
        return out;
    }

    @Override
    public PinpadOutput getTimeStamp(String param) {
        if (!opened) {
            return new PinpadOutput(PinpadOutput.GTS, PP_NOTOPEN);
        }
        // The parameter must be a two-digit acquirer code such as "01".
        if (param == null || !param.matches("\\d{2}")) {
            return new PinpadOutput(PinpadOutput.GTS, PP_INVPARM);
        }
        return new PinpadOutput(PinpadOutput.GTS, table.timestamp(param), PP_OK);
    }

    @Override
    public int changeParameter(String param) {
        return opened ? card.change(param) : PP_NOTOPEN;
    }

    @Override
    public void abort() {
        // Does nothing while closed, since the helpers may not exist yet.
        if (!opened) {
            return;
        }
        pin.abort();
        event.abort();
        card.abort();
        if (chip != null) {
            chip.stop();
        }
    }
}
