/*
 * Runs PIN entry and key operations on the device service's UPinpad. init resolves a pinpad and
 * key through KeyMapper and either loads a working key under the master key or checks that a DUKPT
 * key exists. It keeps that pinpad, the key id and the DUKPT flag for the later startPinEntry,
 * calculateDes and getDukptKsn calls made by GPN, ENB and GDU here and by the card flow through
 * PinFacade, online, offline and verify. The entering flag marks a running entry so that abort
 * stops only that, and the PAN key set by DWK is what secure() encrypts with.
 */
package com.alnolix.lar.bc.apos;

import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.apos.sal.KeyMapper;
import com.alnolix.lar.apos.sal.RSASecure;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.RepeatedField;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.alnolix.lar.larlib.secure.SecureMode;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.emv.CAPublicKey;
import com.usdk.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PIN entry, working keys, DUKPT and the PAN key on the terminal's pinpad.
 */
class APOSPinpadController implements Abortable {
    private static final Logger LOG = LoggerFactory.getLogger("APOSPinpadController");

    /**
     * Twenty zeros stand in for the KSN of master/working keys or after a failed read, so outputs
     * keep the 20-digit KSN width.
     */
    private static final String NO_KSN = "00000000000000000000";

    private final Pinpad owner;
    private final KeyMapper keys;
    private final PinpadCallbacks mCallbacks;

    /**
     * Replaced only when init succeeds, whereas keyId and dukpt are already overwritten when init
     * fails partway.
     */
    private UPinpad pinpad;
    private int keyId;
    private boolean dukpt;
    /**
     * True from the start of an entry until its confirm, cancel or error callback.
     */
    private boolean entering = false;
    /**
     * While null, secure() returns PANs unchanged.
     */
    private SecureMode panKey;

    APOSPinpadController(Pinpad owner, KeyMapper keys, PinpadCallbacks callbacks) {
        this.owner = owner;
        this.keys = keys;
        this.mCallbacks = callbacks;
    }

    /**
     * The PIN entry of a card transaction and where its results go.
     */
    static class PinFacade {
        /**
         * Holds the amount shown during entry, the flag field that receives "0" or "1", the
         * optional block and KSN fields filled for online PIN, and the listener that every
         * callback is passed on to.
         */
        private final APOSPinpadController pin;
        private final long amount;
        private final DataString flag;
        private final DataHex block;
        private final DataHex ksn;
        private final OnPinEntryListener listener;

        /**
         * With no block or KSN field, a confirm writes only the flag.
         */
        PinFacade(APOSPinpadController pin, long amount, DataString flag, OnPinEntryListener listener) {
            this(pin, amount, flag, null, null, listener);
        }

        PinFacade(APOSPinpadController pin, long amount, DataString flag, DataHex block, DataHex ksn,
                  OnPinEntryListener listener) {
            this.pin = pin;
            this.amount = amount;
            this.flag = flag;
            this.block = block;
            this.ksn = ksn;
            this.listener = listener;
        }

        /**
         * Each terminal callback clears entering before passing the event on, so abort no longer
         * tries to stop a finished entry.
         */
        private OnPinEntryListener.Stub filler() {
            return new OnPinEntryListener.Stub() {
                @Override
                public void onInput(int len, int key) throws RemoteException {
                    listener.onInput(len, key);
                }

                @Override
                public void onConfirm(byte[] pinBlock, boolean isNonePin) throws RemoteException {
                    pin.entering = false;
                    // A bypass writes "0"; a PIN entered with block fields present writes "1";
                    // without block fields a typed PIN leaves the flag as offline() preset it.
                    if (isNonePin || block != null) {
                        flag.putString(isNonePin ? "0" : "1");
                    }
                    // The KSN is read while confirming, so it belongs to the key that produced
                    // this block.
                    if (block != null && pinBlock != null) {
                        block.putString(BytesUtil.bytes2HexString(pinBlock));
                        ksn.putString(pin.ksn());
                    }
                    listener.onConfirm(pinBlock, isNonePin);
                }

                @Override
                public void onCancel() throws RemoteException {
                    pin.entering = false;
                    listener.onCancel();
                }

                @Override
                public void onError(int error) throws RemoteException {
                    pin.entering = false;
                    listener.onError(error);
                }
            };
        }
    }

    /**
     * Sets up the key of the next PIN or data operation.
     *
     * @param type KeyMapper.TYPE_PIN or TYPE_DATA
     * @param pinMode KeyMapper.DES_MKSK, TDES_MKSK, DES_DUKPT or TDES_DUKPT
     * @param encryptedWorkingKey the working key under the master key (MK/WK modes)
     * @return PP_OK, PP_INVPARM for an unknown mode or unmapped key, PP_ERRPIN when the key can't be used
     */
    int init(int type, int keyIndex, int pinMode, byte[] encryptedWorkingKey) {
        // Any mode from DES_MKSK to TDES_DUKPT is accepted, and modes from DES_DUKPT upward are
        // treated as DUKPT.
        if (pinMode < KeyMapper.DES_MKSK || pinMode > KeyMapper.TDES_DUKPT) {
            return Pinpad.PP_INVPARM;
        }
        // KeyMapper supplies both the pinpad instance and the key id; if either is missing the
        // call ends with PP_INVPARM.
        UPinpad pp = keys.pinpad(keyIndex, type, pinMode);
        int id = keys.key(keyIndex, type, pinMode);
        if (pp == null || id < 0) {
            LOG.error("init: no key {} for type {} mode {}", keyIndex, type, pinMode);
            return Pinpad.PP_INVPARM;
        }
        dukpt = pinMode >= KeyMapper.DES_DUKPT;
        try {
            // The pinpad is opened before any key query or load.
            pp.open();
            if (dukpt) {
                keyId = id;
                if (!pp.isKeyExist(id)) {
                    return Pinpad.PP_ERRPIN;
                }
            } else {
                // For master/working keys, id is the master key the working key is loaded under,
                // and keyId becomes the working-key slot used for entry and encryption.
                keyId = keys.workingKey(type);
                // DES takes 8 bytes and 3DES 16; the 16 bytes from an H32 field are cut to the
                // first 8 for DES, and shorter input is PP_INVPARM.
                int size = pinMode == KeyMapper.DES_MKSK ? 8 : 16;
                if (encryptedWorkingKey.length < size) {
                    return Pinpad.PP_INVPARM;
                }
                byte[] wk = new byte[size];
                System.arraycopy(encryptedWorkingKey, 0, wk, 0, size);
                if (!pp.loadWorkKey(type, id, keyId, wk)) {
                    return Pinpad.PP_ERRPIN;
                }
            }
        } catch (RemoteException e) {
            LOG.error("init: ", e);
            return Pinpad.PP_EXECERR;
        }
        // Only a fully successful setup replaces the pinpad that later calls use.
        pinpad = pp;
        return Pinpad.PP_OK;
    }

    private String ksn() {
        try {
            // The KSN in hex for DUKPT keys, NO_KSN for master/working keys.
            return dukpt ? BytesUtil.bytes2HexString(pinpad.getDukptKsn(keyId)) : NO_KSN;
        } catch (RemoteException e) {
            LOG.error("ksn: ", e);
            return NO_KSN;
        }
    }

    /**
     * Bypass is allowed only when the PARAM_BYPASS_ALLOWED property is true, and it defaults to
     * false; offline entry passes a null PAN.
     */
    private Bundle entry(long amount, int min, int max, String pan) {
        Bundle param = new Bundle();
        param.putLong("amount", amount);
        param.putInt("minLength", min);
        param.putInt("maxLength", max);
        param.putString("pan", pan);
        param.putBoolean("bypass", owner.getPropertiesBoolean(Pinpad.PARAM_BYPASS_ALLOWED, false));
        return param;
    }

    /** Online PIN: the block under the working or DUKPT key goes to the facade. */
    void online(PinFacade facade, String pan) throws RemoteException {
        // Set before starting, because callbacks may arrive before startPinEntry returns; entry
        // length is 4 to 12 digits.
        entering = true;
        pinpad.startPinEntry(keyId, entry(facade.amount, 4, 12, pan), facade.filler());
    }

    /** Offline PIN: the terminal hands the PIN to the card through the kernel; a refused PIN clears the flag. */
    void offline(PinFacade facade) throws RemoteException {
        entering = true;
        // Preset to "1" because an offline facade has no block field, so the confirm callback
        // overwrites the flag only on a bypass.
        facade.flag.putString("1");
        pinpad.startOfflinePinEntry(entry(facade.amount, 4, 12, null), facade.filler());
    }

    /**
     * Sends the offline PIN block to the card (VERIFY) and fills the result.
     *
     * @return true when the card accepted the PIN
     */
    boolean verify(int encryptAlgorithm, byte[] pinBlock, CAPublicKey capk, OfflinePinVerifyResult result)
            throws RemoteException {
        // Builds a VERIFY command: CLA 00, INS 20, P1 00, P2 80, Lc the block length, then the
        // block; an 8-byte block gives a 13-byte APDU.
        byte[] apdu = new byte[5 + pinBlock.length];
        apdu[1] = 0x20;
        apdu[3] = (byte) 0x80;
        apdu[4] = (byte) pinBlock.length;
        System.arraycopy(pinBlock, 0, apdu, 5, pinBlock.length);
        ApduResponse r = DeviceHelper.me().getICReader().exchangeApdu(apdu);
        // Only reader result 0 with status 90 00 counts as accepted; any other status word, such
        // as 63Cx, sets result 1.
        boolean ok = r.getAPDURet() == 0 && r.getSW1() == (byte) 0x90 && r.getSW2() == 0;
        LOG.debug("verify: algorithm {}, ret {}, SW {} {}", encryptAlgorithm, r.getAPDURet(), r.getSW1(), r.getSW2());
        result.setSW1(r.getSW1());
        result.setSW2(r.getSW2());
        result.setResult(ok ? 0 : 1);
        return ok;
    }

    /**
     * @return the PAN encrypted by the DWK key (packed, F-padded to whole blocks) in hex, the PAN
     *     itself when no key is set, null for null
     */
    String secure(String pan, boolean upperCase) {
        // Null PANs are returned as null.
        if (pan == null || panKey == null) {
            return pan;
        }
        StringBuilder padded = new StringBuilder(pan);
        // Pads with F to whole 8-byte blocks: a 16-digit PAN is unchanged, a 13-digit one gets
        // "FFF", and a 19-digit one gets 13 Fs to reach 32 digits.
        while (padded.length() % 16 != 0) {
            padded.append('F');
        }
        String hex = BytesUtil.bytes2HexString(panKey.encrypt(BytesUtil.hex2bytes(padded.toString())));
        return upperCase ? hex.toUpperCase() : hex.toLowerCase();
    }

    /** DWK: code 0 clears the PAN key, 1 sets a 3DES key (H32 or H48). */
    PinpadOutput defineWKPAN(String codeAndKey) {
        if ("0".equals(codeAndKey)) {
            panKey = null;
            return new PinpadOutput(PinpadOutput.DWK, Pinpad.PP_OK);
        }
        // len excludes the leading code digit, and null gives 0; only 32 or 48 hex digits, a 16-
        // or 24-byte key, pass.
        int len = codeAndKey == null ? 0 : codeAndKey.length() - 1;
        if (len != 32 && len != 48 || !codeAndKey.matches("1\\p{XDigit}*")) {
            return new PinpadOutput(PinpadOutput.DWK, Pinpad.PP_INVPARM);
        }
        // A 32-digit key is extended to 48 digits by repeating its first 16 digits at the end,
        // giving the first, second, first key order.
        byte[] key = BytesUtil.hex2bytes(codeAndKey.substring(1) + (len == 32 ? codeAndKey.substring(1, 17) : ""));
        panKey = RSASecure.build(key);
        return new PinpadOutput(PinpadOutput.DWK, Pinpad.PP_OK);
    }

    /** GPN: mode N1, key N2, working key H32, PAN LL + A19, entries N1 + (min N2, max N2, message A32)... */
    int getPIN(String parameters, final PinpadOutputHandler handler) {
        DataNumber mode = DataNumber.N(1);
        DataNumber index = DataNumber.N(2);
        DataHex wk = DataHex.H(32);
        DataAlphaNumeric pan = DataAlphaNumeric.A(19);
        // A one-digit count followed by that many min, max and message groups; only the first
        // group is used.
        RepeatedField entries = new RepeatedField(DataNumber.N(1), new Format(
                FixedField.field(DataNumber.N(2), "min"),
                FixedField.field(DataNumber.N(2), "max"),
                FixedField.field(DataAlphaNumeric.A(32), "msg")));
        Format first;
        try {
            new Format(FixedField.field(mode), FixedField.field(index), FixedField.field(wk),
                    SizedField.fieldWithSize(pan, ' '), entries).feed(parameters);
            // A count of zero makes get(0) throw, and that ends in PP_INVPARM.
            first = (Format) entries.getFields().get(0);
        } catch (Exception e) {
            LOG.error("getPIN (param problems): ", e);
            return Pinpad.PP_INVPARM;
        }
        // The mode digit is the key mode, so init rejects values outside the known range.
        int ret = init(KeyMapper.TYPE_PIN, index.getInt(), mode.getInt(), wk.getHex());
        if (ret != Pinpad.PP_OK) {
            return ret;
        }
        // The message is trimmed of its field padding before it is shown.
        mCallbacks.onShowMessage(Pinpad.PP_OK, first.getFieldById("msg").getData().getString().trim());
        try {
            entering = true;
            // GPN has no amount to show, so 0 is passed.
            pinpad.startPinEntry(keyId, entry(0, first.getFieldById("min").getData().getInt(),
                    first.getFieldById("max").getData().getInt(), pan.getString()), new OnPinEntryListener.Stub() {
                @Override
                public void onInput(int len, int key) {
                }

                @Override
                public void onConfirm(byte[] pinBlock, boolean isNonePin) {
                    entering = false;
                    // A bypass answers with no data; otherwise the block in hex plus the KSN,
                    // which is NO_KSN for master/working keys.
                    handler.onPinpadResult(isNonePin ? new PinpadOutput(PinpadOutput.GPN, Pinpad.PP_OK)
                            : new PinpadOutput(PinpadOutput.GPN, BytesUtil.bytes2HexString(pinBlock) + ksn(), Pinpad.PP_OK));
                }

                @Override
                public void onCancel() {
                    entering = false;
                    handler.onPinpadResult(new PinpadOutput(PinpadOutput.GPN, Pinpad.PP_CANCEL));
                }

                @Override
                public void onError(int error) {
                    entering = false;
                    LOG.error("getPIN: error {}", error);
                    handler.onPinpadResult(new PinpadOutput(PinpadOutput.GPN, Pinpad.PP_ERRPIN));
                }
            });
        } catch (RemoteException e) {
            // Cleared because no callback will come for an entry that failed to start.
            entering = false;
            LOG.error("getPIN: ", e);
            return Pinpad.PP_EXECERR;
        }
        return Pinpad.PP_OK;
    }

    /** ENB: mode N1, key N2, working key H32, data H16; output data H16 + KSN H20. */
    PinpadOutput encryptBuffer(String parameters) {
        DataNumber mode = DataNumber.N(1);
        DataNumber index = DataNumber.N(2);
        DataHex wk = DataHex.H(32);
        DataHex data = DataHex.H(16);
        try {
            new Format(FixedField.field(mode), FixedField.field(index), FixedField.field(wk),
                    FixedField.field(data)).feed(parameters);
        } catch (Exception e) {
            LOG.error("encryptBuffer (param problems): ", e);
            return new PinpadOutput(PinpadOutput.ENB, Pinpad.PP_INVPARM);
        }
        int ret = init(KeyMapper.TYPE_DATA, index.getInt(), mode.getInt(), wk.getHex());
        if (ret != Pinpad.PP_OK) {
            return new PinpadOutput(PinpadOutput.ENB, ret);
        }
        try {
            // The 8 data bytes are encrypted with the key set by init; a null result falls through
            // to PP_EXECERR, and a success answers 16 hex digits plus the 20-digit KSN.
            byte[] out = pinpad.calculateDes(keyId, data.getHex());
            if (out != null) {
                return new PinpadOutput(PinpadOutput.ENB, BytesUtil.bytes2HexString(out) + ksn(), Pinpad.PP_OK);
            }
        } catch (RemoteException e) {
            LOG.error("encryptBuffer: ", e);
        }
        return new PinpadOutput(PinpadOutput.ENB, Pinpad.PP_EXECERR);
    }

    /** GDU: mode N1 (DUKPT), key N2; output KSN H20. */
    PinpadOutput getDUKPT(String parameters) {
        DataNumber mode = DataNumber.N(1);
        DataNumber index = DataNumber.N(2);
        try {
            new Format(FixedField.field(mode), FixedField.field(index)).feed(parameters);
        } catch (Exception e) {
            return new PinpadOutput(PinpadOutput.GDU, Pinpad.PP_INVPARM);
        }
        // Master/working modes are refused before init, so init never gets the null working key
        // here.
        if (mode.getInt() < KeyMapper.DES_DUKPT) {
            return new PinpadOutput(PinpadOutput.GDU, Pinpad.PP_INVPARM);
        }
        int ret = init(KeyMapper.TYPE_PIN, index.getInt(), mode.getInt(), null);
        return ret != Pinpad.PP_OK ? new PinpadOutput(PinpadOutput.GDU, ret)
                : new PinpadOutput(PinpadOutput.GDU, ksn(), Pinpad.PP_OK);
    }

    @Override
    public boolean abort() {
        // Returns false when no entry is running; otherwise true once the stop was requested, even
        // if that remote call failed.
        if (!entering) {
            return false;
        }
        try {
            pinpad.stopPinEntry();
        } catch (RemoteException e) {
            LOG.error("abort: ", e);
        }
        return true;
    }
}
