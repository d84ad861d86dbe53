/*
 * Drives one card transaction at a time through the device's EMV service and answers three host
 * requests, get(), chip() and finish(), each ending in a fixed-width text output (GCR, GOC, FNC)
 * serialized from Format objects. get() parses the request and starts a GetCardResumer thread,
 * which waits on the get semaphore and then starts the EMV service with emvEventHandler. The EMV
 * callbacks and the SearchCardListener fill the output fields and move the CardStateMachine; its
 * on() callback serializes and delivers each output. Host calls and EMV threads meet on three
 * semaphores: get lets the card search start, chip lets a waiting EMV callback continue after the
 * host's chip call, and end marks that an EMV run has finished. prepare() resets all
 * per-transaction fields, so get() comes first, then chip(), then finish() or abort().
 */
package com.alnolix.lar.bc.apos;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.apos.USDKDescriber;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.apos.emv.UEMVWrapper;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.bc.common.CardStateMachine;
import com.alnolix.lar.bc.common.TableController;
import com.alnolix.lar.bc.common.emv.EMVTools;
import com.alnolix.lar.bc.common.protection.PinpadOutputHandlerProtectorProxy;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.DOLUtil;
import com.alnolix.lar.larlib.StringUtils;
import com.alnolix.lar.larlib.TLVData;
import com.alnolix.lar.larlib.TLVDataList;
import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.FormatField;
import com.alnolix.lar.larlib.format.RepeatedField;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.emv.CAPublicKey;
import com.usdk.apiservice.aidl.emv.CVMMethod;
import com.usdk.apiservice.aidl.emv.CandidateAID;
import com.usdk.apiservice.aidl.emv.CardRecord;
import com.usdk.apiservice.aidl.emv.EMVEventHandler;
import com.usdk.apiservice.aidl.emv.FinalData;
import com.usdk.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.usdk.apiservice.aidl.emv.SearchCardListener;
import com.usdk.apiservice.aidl.emv.TransData;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.led.ULed;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class APOSCardController implements CardStateMachine.CardStateMachineListener, Abortable {

    /**
     * Seconds that GetCardResumer waits on get and that EMV callbacks wait on chip; the resumer
     * exits silently on timeout, while the chip waits turn a timeout into PP_TIMEOUT.
     */
    private static final int TIMEOUT = 30;

    private final static Logger LOG = LoggerFactory.getLogger("APOSCardController");

    /**
     * Terminal tables: the source of AID parameters, CA keys, revoked certificates, table
     * timestamps and the per-acquirer transaction sequence counter.
     */
    private final TableController table;

    /**
     * Pinpad controller used for PIN entry, offline PIN verification and for replacing PANs
     * through secure().
     */
    private final APOSPinpadController pin;

    private final UEMVWrapper ew;

    /**
     * Supplies the clss-ms-disabled property read while building contactless terminal parameters
     * in onFinalSelect().
     */
    private Pinpad owner = null;

    /**
     * Set only by enableSecure(). When true, the PAN inside each track is replaced by pin.secure()
     * output, the track 2 field is 40 characters wide instead of 37 and track 3 becomes a fixed
     * field. prepare() reads it when it builds the fields, so turning it on takes effect at the
     * next get().
     */
    private boolean secure = false;

    /**
     * Starts as the acquirer from get()'s input and is overwritten with the selected AID's ACQ
     * column in onFinalSelect(), so resume() and the sequence counter use whichever value was set
     * last.
     */
    private String acquirerId = "";

    /**
     * Table timestamp from get(); compared with the stored tables in get() and again in resume().
     */
    private String timestamp = "";

    /**
     * The 12-digit amount string from get(). chip() replaces it for CHIP cards and requires an
     * exact match for other cards; amount() parses it and onFinalSelect() sends it BCD-packed.
     */
    private String amount = "";
    /**
     * Date and time strings from get(), sent BCD-packed in onFinalSelect().
     */
    private String transDate = "";

    private String transTime = "";

    /**
     * Value read from tag 9F08 in getOutput(); it is kept only when it equals one of the AID's
     * APPVER1 to APPVER3 columns, otherwise it becomes "0000". chip() sends it back under 9F09.
     */
    private String avn = "";

    /**
     * Number of offline PIN checks that failed in this transaction; chipOutput() reports it capped
     * at 9.
     */
    private int tryCount = 0;
    
    /**
     * PIN tries the card reported in the last CVM request. 0xFF means none was reported yet; only
     * 0 makes chipOutput() set the PIN-blocked flag.
     */
    private int triesLeft = 0xFF;

    /**
     * Whether the host allowed contactless in get(); GetCardResumer may turn it off, and
     * onWaitCard() chooses its prompt from it.
     */
    private boolean isClessEnabled = true;

    /**
     * Carries the cause of the previous failed read into the statusReadCard digit of the next
     * swipe: 1 for the card-problem errors, 2 for PP_CARDAPPNAV, 0 otherwise. A contact insert or
     * a tap resets it to 0.
     */
    private int lastCardReadStatus = 0;

    /**
     * Receives the GCR output at most once; buildOutput() swaps it back to NOTHING when it is
     * used, so a later GCR build reaches no caller.
     */
    private PinpadOutputHandler gcrOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;

    /**
     * One-shot handler for the GOC output, installed by chip() and reset the same way.
     */
    private PinpadOutputHandler gocOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;

    /**
     * Created by setEnd() at each EMV start and released by releaseEnd() at the end of
     * onEndProcess(). waitEnd() blocks on it and then nulls it, so null means there is no run to
     * wait for.
     */
    private Semaphore end = null;

    /**
     * Released by get() (unless tables expired), by resume(), or by on() when an expired read is
     * aborted; GetCardResumer acquires it before starting the EMV service.
     */
    private Semaphore get = new Semaphore(0);
    /**
     * Released by chip() for non-CHIP cards and by stop(); onOnlineProcess() and onEndProcess()
     * wait on it for the host's chip call. setEnd() replaces it, so permits from an earlier run
     * are dropped.
     */
    private Semaphore chip = new Semaphore(0);

    /**
     * Card search options built by GetCardResumer and reused on every searchCard() restart, so a
     * search timeout or an ignored tap searches again with the same settings.
     */
    private Bundle params;
    /**
     * Both set by finish(). authorizeFlag is 1 only when the online status is 0 and the code is
     * "00" or the host status was "9"; finishOutput() combines both values with the card's AC
     * type.
     */
    private byte authorizeFlag;
    private byte onlineStatus;

    /**
     * Tag names whose values processTags() puts into the GOC and FNC outputs; chip() builds the
     * list from its two tag fields and finish() replaces it.
     */
    private List<String> tags;

    /* outputs */
    private PinpadOutput fncPinpadOutput;

    /**
     * These output fields are recreated by prepare() for every get() and referenced by the three
     * formats, so callbacks that put values into them change the next serialized output directly.
     */
    private DataNumber cardTypeData;

    private DataNumber statusReadCardData;
    private DataNumber selectedAppTypeData;
    private DataNumber selectedAcquirerIdData;
    private DataNumber selectedTableRegIdData;
    private DataAlphaNumeric track1Data;
    private DataAlphaNumeric track2Data;
    private DataAlphaNumeric track3Data;
    private DataAlphaNumeric panData;
    private DataNumber appPANSeqNumberData;
    private DataAlphaNumeric appLabelData;
    private DataNumber serviceCodeData;
    private DataAlphaNumeric cardholderNameData;
    private DataNumber expDateData;
    private DataNumber balanceData;
    private DataNumber issuerCountryCodeData;
    private DataNumber hasSignatureData;
    private DataNumber transactionStatusData;
    private DataNumber isPinOfflineData;
    private DataNumber isPinOnlineData;
    private DataNumber pinTryNumberData;
    private DataNumber isPinBlockedData;

    /**
     * PIN block and key serial number fields handed to the online PIN facade; written zero-filled
     * in GOC.
     */
    private DataHex encPinData;
    private DataHex ksnData;

    private DynamicField fncOutTagsField;
    private DynamicField fncOutIssuerScriptField;

    private DataString fncOutIssuerSpecData;

    private DataNumber fncOutTagsSizeData;

    private DataNumber gocOutTagsSizeData;

    private DynamicField gocOutTagsField;

    private DataString gocOutIssuerSpecData;

    private DataString gcrOutIssuerSpecSizeData;

    /**
     * Formats serialized by buildOutput(): GCR when the card is read, GOC at the end of the chip
     * stage, FNC at the end of finish().
     */
    private Format gcrOutFormat;

    private Format gocOutFormat;

    /**
     * FNC decision digit: set in finish() when no online reply is awaited, otherwise set by
     * finishOutput() from the card's AC type.
     */
    private DataNumber finalDecisionData;

    /**
     * Byte count of the issuer script result; the script itself goes into fncOutIssuerScriptField
     * as hex text, twice as many characters.
     */
    private DataNumber issuerScriptSizeData;

    private Format fncOutFormat;

    /**
     * Contact reader, queried only for whether a card is already inserted.
     */
    private UICCpuReader ic;

    private ULed led;

    /**
     * Transaction state machine; each of its transitions calls on(), which builds outputs and
     * stops the EMV service on error.
     */
    private CardStateMachine state;

    /**
     * Shared by buildOutput() and stop(), so an output is never serialized while the EMV service
     * is being stopped.
     */
    private ReentrantLock critical = new ReentrantLock();

    /**
     * UI callbacks: numbered onShowMessage() prompts and the application selection menu.
     */
    private PinpadCallbacks mCallbacks;

    /**
     * 1 after a contact insert, 2 after a contactless tap; it chooses between contact and
     * contactless error codes and selection rules. A swipe leaves it unchanged.
     */
    private int cardType = 1;

    /**
     * Takes the IC reader and LED from the DeviceHelper singleton and registers this object as the
     * state machine's listener; the output fields stay unset until prepare() runs.
     */
    APOSCardController(Pinpad owner,
                       UEMVWrapper ew,
                       TableController table,
                       APOSPinpadController pin,
                       PinpadCallbacks callbacks) {
        this.ic = DeviceHelper.me().getICReader();
        this.led = DeviceHelper.me().getLed();
        this.state = new CardStateMachine(this);
        this.mCallbacks = callbacks;
        this.table = table;
        this.pin = pin;
        this.ew = ew;
        this.owner = owner;
    }

    /**
     * True for the four magnetic-stripe-mode contactless flows; getOutput() reports these as card
     * type 05 and reads track-style tags for them.
     */
    private boolean isMagStripe(int type) {
        return type == UEMVWrapper.FLOW_MS_EXPPAY_CARD || type == UEMVWrapper.FLOW_MS_EXPPAY_MOBILE
                || type == UEMVWrapper.FLOW_MS_DPAS || type == UEMVWrapper.FLOW_MS_M_STRIPE;
    }

    /**
     * True for the five contactless EMV flows, reported as card type 06. FLOW_EMV, the contact
     * flow, is in neither set, and onReadRecord() refuses the MSD flows before either check.
     */
    private static boolean isCless(int type) {
        return type == UEMVWrapper.FLOW_EMV_EXPPAY_CARD || type == UEMVWrapper.FLOW_EMV_EXPPAY_MOBILE
                || type == UEMVWrapper.FLOW_EMV_DPAS || type == UEMVWrapper.FLOW_EMV_M_CHIP ||
                type == UEMVWrapper.FLOW_EMV_QVSDC;
    }

    /**
     * Bytes of a table column string in the platform default charset; a missing column makes
     * getAsString() return null and this line throw NullPointerException.
     */
    private static byte[] cv2bytes(ContentValues values, String name) {
        return values.getAsString(name).getBytes();
    }

    /**
     * Packs a decimal-digit column such as TRMCNTRY or MCC with BytesUtil.bcd().
     */
    private static byte[] cv2bcd(ContentValues values, String name) {
        return BytesUtil.bcd(values.getAsString(name));
    }

    private static byte[] cvhex2bytes(ContentValues values, String name) {
        return BytesUtil.hex2bytes(values.getAsString(name));
    }

    /**
     * Builds the CA key from a table row. CAPKIDX is parsed as hex, so "F1" gives 241 and the byte
     * cast keeps 0xF1; the RID, MOD, EXP and CHCKSUM columns are hex text, and the hash flag is 1
     * only when CHKSTAT is exactly "1".
     */
    private static CAPublicKey convertCAPublicKey(ContentValues values) {
        CAPublicKey key = new CAPublicKey();
        key.setIndex((byte) Integer.parseInt(values.getAsString("CAPKIDX"), 16));
        key.setRid(cvhex2bytes(values, "RID"));
        key.setMod(cvhex2bytes(values, "MOD"));
        key.setExp(cvhex2bytes(values, "EXP"));
        key.setHash(cvhex2bytes(values, "CHCKSUM"));
        key.setHashFlag((byte) (values.getAsString("CHKSTAT").equals("1") ? 1 : 0));
        return key;
    }

    /**
     * Sends the status's ordinal under the tag, so the order of the CHVStatus constants fixes the
     * values: NOT_EXECUTED 0, SUCCESS 1, FAIL 2, TRY_NUMBER_EXCEEDED 3, BYPASS 4.
     */
    private static String buildCHVResponse(CHVStatus status) {
        return TLVData.fromData("DF918108", status.ordinal()).toString();
    }

    /**
     * Amount as a long: "000000001500" gives 1500, and an empty string (before get()) gives 0.
     */
    long amount() {
        return (amount.length() == 0 ? 0 : Long.parseLong(amount));
    }

    /**
     * Reordering these constants changes the values buildCHVResponse() sends.
     */
    private enum CHVStatus {
        NOT_EXECUTED, // No CHV needed
        SUCCESS, // CHV is successful
        FAIL, // CHV failed
        TRY_NUMBER_EXCEEDED, // Number of try is exceeded
        BYPASS // CHV is by passed
    }

    /**
     * Runs one cardholder verification method and, for PIN types, blocks the calling EMV thread
     * until PIN entry ends. The wrapper listener forwards each event to the optional specific
     * listener and releases the local semaphore on confirm, error or cancel; errors and cancel
     * also go to the state machine. Type 3 only marks the signature flag, type 4 marks it and then
     * starts online PIN, and unknown types do nothing.
     */
    private void executeCVM(byte type, String pan, OnPinEntryListener.Stub specific) {
        final Semaphore cvm = new Semaphore(0);
        OnPinEntryListener.Stub cbk = new OnPinEntryListener.Stub() {
            @Override
            public void onInput(int len, int key) {
                // Key presses are only forwarded; they never end the wait.
                if (specific != null) {
                    try {
                        specific.onInput(len, key);
                    } catch (RemoteException e) {
                        LOG.error("executeCVM#onError", e);
                    }
                }
            }

            @Override
            public void onError(int error) {
                // Error 0 ends the entry without touching the state machine; any other code fails
                // the transaction first and then reaches the specific listener.
                if (error != 0) {
                    state.error(error);

                    if (specific != null) {
                        try {
                            specific.onError(error);
                        } catch (RemoteException e) {
                            LOG.error("executeCVM#onError", e);
                        }
                    }
                }

                cvm.release();
            }

            @Override
            public void onConfirm(byte[] pinBlock, boolean status) {
                try {
                    if (specific != null) {
                        specific.onConfirm(pinBlock, status);
                    }
                } catch (RemoteException e) {
                    LOG.error("executeCVM#onConfirm", e);
                }

                cvm.release();
            }

            @Override
            public void onCancel() {
                // Cancel always fails the transaction with PP_CANCEL before the specific listener
                // runs, so any FAIL response that listener sends comes after the state change.
                state.error(Pinpad.PP_CANCEL);

                try {
                    if (specific != null) {
                        specific.onCancel();
                    }
                } catch (RemoteException e) {
                    LOG.error("executeCVM#onCancel", e);
                }

                cvm.release();
            }
        };

        try {
            switch (type) {
                // The facade gets the offline flag field of GOC; the wait below has no timeout and
                // ends only when a wrapper callback releases cvm.
                case 1: // offline PIN
                    pin.offline(new APOSPinpadController.PinFacade(pin,
                            amount(), isPinOfflineData, cbk));
                    cvm.acquire();
                    break;
                case 2: // online PIN
                    // Online PIN uses the PAN read in getOutput() and writes into the online flag,
                    // PIN block and key serial number fields.
                    pin.online(new APOSPinpadController.PinFacade(pin,
                            amount(), isPinOnlineData, encPinData, ksnData, cbk), pan);
                    cvm.acquire();
                    break;
                case 3: // signature
                    // Signature only sets the GOC flag; no PIN entry starts, so nothing is
                    // awaited.
                    hasSignatureData.overrideBytes(BytesUtil.toBytes("1"));
                    break;
                case 4: // signature and online PIN
                    hasSignatureData.overrideBytes(BytesUtil.toBytes("1"));
                    pin.online(new APOSPinpadController.PinFacade(pin,
                            amount(), isPinOnlineData, encPinData, ksnData, cbk), pan);
                    cvm.acquire();
                    break;
                default:
                    break;
            }
        } catch (RemoteException e) {
            // A remote failure while starting PIN entry becomes PP_EXECERR, and the method returns
            // without waiting.
            LOG.error("onCardHolderVerify: ", e);
            state.error(Pinpad.PP_EXECERR);
        } catch (InterruptedException e) {
            // Interrupted while waiting: PP_INTERR is reported and the interrupt flag is restored
            // for the caller.
            LOG.error("onCardHolderVerify#cvm.acquire", e);
            state.error(Pinpad.PP_INTERR);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Serializes and delivers the output of one stage under the critical lock. For GCR and GOC the
     * handler is taken and reset to NOTHING, so each handler hears at most one result. FNC has no
     * handler; its output is kept in fncPinpadOutput for finish() to return. A result of 0 gives
     * the full formatted text, any other value an output holding only the code; exceptions are
     * only logged.
     */
    private void buildOutput(String str, int res) {
        critical.lock();

        try {
            LOG.debug("buildOutput() called with: func = [{}], res = [{}]", str,
                    res);
            PinpadOutput output;
            PinpadOutputHandler callback = PinpadOutputHandlerProtectorProxy.NOTHING;
            Format format = null;
            switch (str) {
                case PinpadOutput.GCR:
                    callback = gcrOutputHandler;
                    format = gcrOutFormat;
                    gcrOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
                    break;
                case PinpadOutput.GOC:
                    callback = gocOutputHandler;
                    format = gocOutFormat;
                    gocOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
                    break;
                case PinpadOutput.FNC:
                    format = fncOutFormat;
                    break;
                // Unknown stage: nothing is built, and the finally block still releases the lock.
                default:
                    LOG.error("buildOutput: error func {}", str);
                    return;
            }

            if (res == 0) {
                output = new PinpadOutput(str, format.toString(), res);
            } else {
                output = new PinpadOutput(str, res);
            }

            callback.onPinpadResult(output);
            if (str.equals(PinpadOutput.FNC)) {
                fncPinpadOutput = output;
            }
        } catch (Exception e) {
            LOG.error("Critical error building output: ", e);
        } finally {
            critical.unlock();
        }
    }

    /**
     * Resets the per-transaction values and creates fresh output fields and the three formats for
     * a new get(). Each format references the fields made here, so later puts on these fields show
     * up in the next serialization, while outputs already built keep their own strings.
     */
    private void prepare() {
        acquirerId = "";
        timestamp = "";
        amount = "";
        transDate = "";
        transTime = "";
        avn = "";
        tryCount = 0;
        triesLeft = 0xFF;
        isClessEnabled = true;

        cardTypeData = DataNumber.N(2);
        statusReadCardData = DataNumber.N(1);

        selectedAppTypeData = DataNumber.N(2);
        selectedAcquirerIdData = DataNumber.N(2); 
        selectedTableRegIdData = DataNumber.N(2); 
        track1Data = DataAlphaNumeric.A(76);
        // Secure mode leaves room for a track 2 whose PAN was replaced by pin.secure() output.
        track2Data = DataAlphaNumeric.A(secure ? 40 : 37); 
        track3Data = DataAlphaNumeric.A(104);
        panData = DataAlphaNumeric.A(19);

        appPANSeqNumberData = DataNumber.N(2);
        appLabelData = DataAlphaNumeric.A(16);
        serviceCodeData = DataNumber.N(3);

        cardholderNameData = DataAlphaNumeric.A(26);
        expDateData = DataNumber.N(6);
        balanceData = DataNumber.N(8);
        issuerCountryCodeData = DataNumber.N(3);
        // The issuer-specific size is always "000" in GCR, and the same holds for the GOC and FNC
        // sizes below, since nothing writes them after this method.
        gcrOutIssuerSpecSizeData = DataNumber.N(3).putString("000");

        // Field order here is the GCR layout; SizedField entries are written with their size,
        // FixedField entries at their fixed width.
        gcrOutFormat = new Format(
                FixedField.field(cardTypeData),
                FixedField.field(statusReadCardData),

                FixedField.field(selectedAppTypeData),
                FixedField.field(selectedAcquirerIdData),
                FixedField.field(selectedTableRegIdData),
                SizedField.fieldWithSize(track1Data, ' '),
                SizedField.fieldWithSize(track2Data, ' '),
                secure ? FixedField.field(track3Data, ' ') : SizedField.fieldWithSize(track3Data, ' '),
                SizedField.fieldWithSize(panData, ' '),

                FixedField.field('0', appPANSeqNumberData),
                FixedField.field(appLabelData, ' '),
                FixedField.field(serviceCodeData),

                FixedField.field(cardholderNameData, ' '),
                FixedField.field(expDateData),
                SizedField.fieldWithSize(DataAlphaNumeric.A(19), ' '),
                FixedField.field(balanceData),
                FixedField.field(issuerCountryCodeData),

                FixedField.field(gcrOutIssuerSpecSizeData));

        transactionStatusData = DataNumber.N(1);

        hasSignatureData = DataNumber.N(1);
        isPinOfflineData = DataNumber.N(1);
        pinTryNumberData = DataNumber.N(1);

        isPinBlockedData = DataNumber.N(1);
        isPinOnlineData = DataNumber.N(1);
        encPinData = DataHex.H(16);
        ksnData = DataHex.H(20);

        // Length prefix of the GOC tags block; chipOutput() sets it to the byte count of the tag
        // hex.
        gocOutTagsSizeData = DataNumber.N(3);
        gocOutTagsField = new DynamicField(gocOutTagsSizeData);
        gocOutIssuerSpecData = DataNumber.N(3).putString("000");

        gocOutFormat = new Format(
                FixedField.field('0', transactionStatusData),
                FixedField.field('0', hasSignatureData),
                FixedField.field('0', isPinOfflineData),
                FixedField.field('0', pinTryNumberData),
                FixedField.field('0', isPinBlockedData),
                FixedField.field('0', isPinOnlineData),
                FixedField.field(encPinData, '0'),
                FixedField.field(ksnData, '0'),
                gocOutTagsField,
                FixedField.field(gocOutIssuerSpecData));

        finalDecisionData = DataNumber.N(1);

        issuerScriptSizeData = DataNumber.N(2);
        // FNC carries the issuer script with a 2-digit size and the tags with a 3-digit size.
        fncOutIssuerScriptField = new DynamicField(issuerScriptSizeData);

        fncOutIssuerSpecData = DataNumber.N(3).putString("000");
        fncOutTagsSizeData = DataNumber.N(3);
        fncOutTagsField = new DynamicField(fncOutTagsSizeData);

        fncOutFormat = new Format(
                FixedField.field('0', finalDecisionData),
                fncOutTagsField,
                fncOutIssuerScriptField,
                FixedField.field('0', fncOutIssuerSpecData));
    }

    /**
     * Starts a card read. The fixed-width request holds acquirer (2), card type (2), amount (12),
     * date (6), time (6), table timestamp (10), a 2-digit count of acquirer and record pairs, then
     * a contactless flag that defaults to '1'. After prepare() and parsing, GetCardResumer is
     * launched and waits on get before starting the EMV service. Stale tables do not fail the
     * call: the state machine goes to expired, PP_TABEXP is returned, and the resumer waits for
     * resume().
     */
    public int get(String parameters, PinpadOutputHandler callback) {

        DataNumber acquirerId = DataNumber.N(2);
        DataNumber cardType = DataNumber.N(2);
        DataNumber amount = DataNumber.N(12);
        DataNumber transDate = DataNumber.N(6);
        DataNumber transTime = DataNumber.N(6);

        DataNumber timestamp = DataNumber.N(10);

        // Each repeated entry names an acquirer and a table record: count "02" followed by "0105"
        // and "0107" builds the filter {1: {5, 7}} below.
        RepeatedField tables = new RepeatedField(DataNumber.N(2), new Format(
                FixedField.field(DataNumber.N(2), "tableAcq"),
                FixedField.field(DataNumber.N(2), "tableRegId")
        ));

        DataAlphaNumeric clless = DataAlphaNumeric.A(1);

        Format inputFormat = new Format(FixedField.field(acquirerId),
                FixedField.field(cardType), FixedField.field(amount),
                FixedField.field(transDate), FixedField.field(transTime),
                FixedField.field(timestamp), tables, FixedField.field('1', clless));

        Map<Integer, HashSet<Integer>> filter = new HashMap<Integer, HashSet<Integer>>();

        int ret = 0;

        // A running transaction keeps its output fields and formats.
        if (state.isBusy()) {
            LOG.debug("card.get state.isBusy()");
            return Pinpad.PP_INVCALL;
        }

        try {
            prepare();
            inputFormat.feed(parameters);
            this.acquirerId = acquirerId.getString();
            this.timestamp = timestamp.getString();
            // Expiry is only noted here; parsing continues, so the rest of the input is still
            // checked.
            if (!table.compareTableTimestamp(this.timestamp, this.acquirerId)) {
                LOG.error("get: Table Expired");
                ret = Pinpad.PP_TABEXP;
            }
            for (FormatField field : tables.getFields()) {
                Format sub = (Format) field;
                DataNumber tableAcq = (DataNumber) sub.getFieldById("tableAcq").getData();
                DataNumber tableRegId = (DataNumber) sub.getFieldById("tableRegId").getData();
                // Groups record ids by acquirer; a repeated pair collapses in the set.
                if (!filter.containsKey(tableAcq.getInt())) {
                    filter.put(tableAcq.getInt(), new HashSet<Integer>());
                }
                filter.get(tableAcq.getInt()).add(tableRegId.getInt());
            }

            this.amount = amount.getString();
            this.transTime = transTime.getString();
            this.transDate = transDate.getString();

            // Any value other than "1" turns contactless off for this read.
            this.isClessEnabled = clless.getString().equals("1");
        } catch (Exception e) {
            LOG.error("get (param problems): ", e);
            return Pinpad.PP_INVPARM;
        }

        // clear() and startGetCard() run only after parsing succeeded, so a malformed request
        // leaves the state machine unchanged.
        if (!state.clear()) {
            LOG.debug("card.get !state.clear()");
            return Pinpad.PP_INVCALL;
        }

        if (!state.startGetCard()) {
            LOG.debug("card.get !state.startGetCard()");
            return Pinpad.PP_INVCALL;
        }

        // Installed before the resumer thread starts, so the GCR result of this read reaches this
        // caller.
        gcrOutputHandler = callback;

        // With expired tables no permit is given; the resumer then waits up to TIMEOUT seconds for
        // resume() or an abort.
        if (ret == Pinpad.PP_TABEXP) {
            state.expired();
        } else {
            get.release();
        }

        // A new thread per call; it gets the request's acquirer, card type and filter, not the
        // acquirerId field that onFinalSelect() may change later.
        new GetCardResumer(this.acquirerId, cardType.getInt(), filter).start();

        return ret;
    }

    /**
     * Continues a read held by expired tables. The stored timestamp is checked again; only when
     * the tables are current does the state machine resume and the get permit wake GetCardResumer.
     */
    int resume() {
        if (!state.canResume()) {
            return Pinpad.PP_INVCALL;
        }

        if (!table.compareTableTimestamp(timestamp, acquirerId)) {
            LOG.error("resume: Table still expired");
            return Pinpad.PP_TABEXP;
        } else {
            if (!state.resume()) {
                return Pinpad.PP_INVCALL;
            }

            get.release();
        }

        return 0;
    }

    /**
     * Handles the host's chip request after GCR. It parses amounts, transaction type, PIN settings
     * and key, maxTermFlrLmt, txRef1, lastAtc, rdTxPr and the tag lists, then sets up the pinpad
     * with the PIN key. For CHIP cards it answers the EMV service, which waits since
     * onReadRecord(), with a TLV list of these values; for magnetic-stripe and contactless cards
     * it releases chip for the EMV thread waiting in onOnlineProcess() or onEndProcess(). Failures
     * after startGoOnChip() go through state.error(), which builds the GOC error output.
     */
    int chip(String parameters, PinpadOutputHandler callback) {
        if (!state.startGoOnChip()) {
            return Pinpad.PP_INVCALL;
        }

        DataNumber amount = DataNumber.N(12);
        DataNumber otherAmount = DataNumber.N(12);
        DataNumber transType = DataNumber.N(1);
        DataNumber pinCheck = DataNumber.N(1);
        DataNumber pinVerifyFlag = DataNumber.N(1);
        DataNumber pinMode = DataNumber.N(1);
        DataNumber pinKeyIdx = DataNumber.N(2);
        DataHex pinKeyHex = DataHex.H(32);
        DataNumber reserved7 = DataNumber.N(1);
        DataHex maxTermFlrLmt = DataHex.H(8);

        DataNumber txRef1 = DataNumber.N(2);

        DataHex lastAtc = DataHex.H(8);
        DataNumber rdTxPr = DataNumber.N(2);

        DynamicField cardLog = new DynamicField(DataNumber.N(3), false);
        DynamicField needTags = new DynamicField(DataNumber.N(3));
        DynamicField sendTags = new DynamicField(DataNumber.N(3));

        Format inputFormat = new Format(FixedField.field(amount),
                FixedField.field(otherAmount),
                FixedField.field(transType),
                FixedField.field(pinCheck),
                FixedField.field(pinVerifyFlag),
                FixedField.field(pinMode),
                FixedField.field(pinKeyIdx),
                FixedField.field(pinKeyHex),
                FixedField.field(reserved7),
                FixedField.field(maxTermFlrLmt),
                FixedField.field(txRef1),
                FixedField.field(lastAtc),
                FixedField.field(rdTxPr),
                cardLog, needTags, sendTags);

        TLVDataList tlv = new TLVDataList();

        try {

            inputFormat.feed(parameters);
        } catch (Exception e) {
            LOG.error("chip (param problems): ", e);
            state.error(Pinpad.PP_INVPARM);
            return Pinpad.PP_INVPARM;
        }

        // The PIN key is set up before any TLV is built, so a key error fails the chip stage
        // without sending anything to the EMV service.
        int ret = pin.init(0, pinKeyIdx.getInt(), pinMode.getInt(), 
                BytesUtil.hexString2Bytes(pinKeyHex.getString()));
        
        if (ret != 0) {
            LOG.debug("chip: APOSPinpadController error, returning {}", ret);
            state.error(ret);
            return ret;
        }

        String amt = amount.getString();

        // Magnetic-stripe and contactless reads already ran with get()'s amount, so the host must
        // repeat it exactly: "000000001500" against a stored "000000001501" fails with PP_INVPARM.
        // A contact chip read takes the new amount.
        if (state.getCardType() != CardStateMachine.CardType.CHIP) {
            if (!amt.equals(this.amount)) {
                state.error(Pinpad.PP_INVPARM);
                return Pinpad.PP_INVPARM;
            }
        } else {
            this.amount = amt;
        }

        try {
            DataHex hex = (DataHex) needTags.getData();

            // needTags and sendTags are merged into one list; either may be empty.
            if (hex != null && !hex.getString().isEmpty()) {
                this.tags = TLVDataList.tagList(hex.getHex());
            } else {
                this.tags = new LinkedList<String>();
            }
            
            hex = (DataHex) sendTags.getData();
            
            if (hex != null && !hex.getString().isEmpty()) {
                this.tags.addAll(TLVDataList.tagList(hex.getHex()));
            }
        } catch (Exception e) {
            LOG.error("chip: ", e);
            state.error(Pinpad.PP_INVPARM);
            return Pinpad.PP_INVPARM;
        }

        if (state.getCardType() == CardStateMachine.CardType.CHIP) {
            try {
                String strOtherAmount = otherAmount.getString();
                // An all-zero other amount selects the first pair of values for the two tags, any
                // other amount the second pair.
                if (strOtherAmount.equals("000000000000")) {
                    tlv.addTLV(TLVData.fromData("DF918104", 0));
                    tlv.addTLV(TLVData.fromData("9C", 0));
                } else {
                    tlv.addTLV(TLVData.fromData("DF918104", 3));
                    tlv.addTLV(TLVData.fromData("9C", 7));
                }
                tlv.addTLV(TLVData.fromData("9F02", BytesUtil.bcd(this.amount)));
                tlv.addTLV(TLVData.fromData("9F03", BytesUtil.bcd(strOtherAmount)));

                tlv.addTLV(TLVData.fromData("DF918106", BytesUtil.bcd(transType.getString())));

                    // pinCheck "0" maps to value 0, anything else to 2.
                    if (pinCheck.getString().equals("0")) { 
                        tlv.addTLV(TLVData.fromData("DF91815C", 0)); 
                    } else {
                        tlv.addTLV(TLVData.fromData("DF91815C", 2)); 
                    }

                // avn comes from getOutput(); it is "0000" unless the card's value matched the
                // table.
                tlv.addTLV(TLVData.fromData("9F09", BytesUtil.hex2bytes(avn)));

                tlv.addTLV(TLVData.fromData("9F1B", BytesUtil.hex2bytes(maxTermFlrLmt.getString())));

                tlv.addTLV(TLVData.fromData("DF91810D", txRef1.getInt().intValue()));
                tlv.addTLV(TLVData.fromData("DF91810E", rdTxPr.getInt().intValue()));
                tlv.addTLV(TLVData.fromData("DF91810C", BytesUtil.hexToBcd(lastAtc.getString(), 12)));
            } catch (Exception e) {
                LOG.error("chip: ", e);
                state.error(Pinpad.PP_INVPARM);
                return Pinpad.PP_INVPARM;
            }

            // The handler is installed before responseEvent(), since the GOC output can be built
            // on the EMV thread as soon as the service continues.
            gocOutputHandler = callback;
            try {
                LOG.trace("chip: {}", tlv.toString());
                ew.emv.responseEvent(tlv.toString());
            } catch (RemoteException e) {
                LOG.error("chip: ", e);
                // The error is recorded in the state machine but the method still returns 0; the
                // caller learns of it through the GOC handler installed above.
                state.error(Pinpad.PP_EXECERR);
            }
        } else {
            LOG.debug("Releasing Chip");
            gocOutputHandler = callback;
            chip.release();
        }

        return 0;
    }

    /**
     * Completes the transaction with the host's online result and returns the FNC output. Input
     * holds online status, advice code, a 2-character authorization code, issuer authentication
     * data, a no-chip block and a final block whose hex is parsed as the FNC tag list. If the EMV
     * service waits in its online step, the result goes to it and finishOutput() later builds FNC;
     * otherwise the decision is set here. clear() then waits for the end of the EMV run, so an FNC
     * output built on the EMV thread is stored before fncPinpadOutput is returned.
     */
    PinpadOutput finish(String parameters) {
        DataNumber onlineStatus = DataNumber.N(1);
        DataNumber cardAdviceCode = DataNumber.N(1);
        DataAlphaNumeric authorCode = DataAlphaNumeric.A(2);
        DataNumber issuerAuthDataSize = DataNumber.N(3);
        DynamicField issuerAuthData = new DynamicField(issuerAuthDataSize);
        DataNumber noChipData = DataNumber.N(3);
        DynamicField noChipField = new DynamicField(noChipData, false);
        DataNumber issuerScript = DataNumber.N(3);
        DynamicField issuerScriptField = new DynamicField(issuerScript);

        Format format = new Format(
                FixedField.field(onlineStatus, '0'),
                FixedField.field(cardAdviceCode, '0'),
                FixedField.field(authorCode),
                issuerAuthData,
                noChipField,
                issuerScriptField);

        TLVDataList tlv = new TLVDataList();

        // Out of turn, the running transaction keeps its tags and decision.
        if (!state.canFinish()) {
            return new PinpadOutput(PinpadOutput.FNC, Pinpad.PP_INVCALL);
        }

        try {
            format.feed(parameters);
            DataHex cardLog = (DataHex) issuerScriptField.getData();
            if (cardLog != null && !cardLog.getString().isEmpty()) {
                this.tags =  TLVDataList.tagList(cardLog.getHex());
            } else {
                this.tags = new LinkedList<String>();
            }

            int status;

            // Host status "0" and "9" both count as status 0, any other digit as 1. Examples: "9"
            // with code "51" gives status 0 and authorizeFlag 1; "0" with "05" gives status 0 and
            // flag 0; "1" gives status 1 and flag 0.
            if (onlineStatus.getString().equals("0") || onlineStatus.getString().equals("9")) {
                status = 0;
            } else {
                status = 1;
            }

            tlv.addTLV(TLVData.fromData("DF918109", status)); /* update status */
            this.onlineStatus = (byte) status;
            String author = authorCode.getString();
            tlv.addTLV(TLVData.fromData("8A", author));

            this.authorizeFlag = 0;
            if (status == 0) {
            	this.authorizeFlag = (byte) ((author.equals("00") || onlineStatus.getString().equals("9")) ? 1 : 0);
            }

            tlv.addTLV(TLVData.fromData("DF91810A", this.authorizeFlag));

            // Issuer authentication data is sent only with status 0 and only when non-empty.
            if (status == 0) {

                byte[] iadata = new byte[0];

                DataHex data = (DataHex) issuerAuthData.getData();

                if (data != null) {
                    iadata = data.getHex();
                }

                if (iadata.length != 0) {
                    tlv.addTLV(TLVData.fromData("DF91810B", iadata));
                }

            }

        } catch (Exception e) {
            LOG.error("finish (param problems): ", e);
            return new PinpadOutput(PinpadOutput.FNC, Pinpad.PP_INVPARM);
        }

        // Input is parsed before the state change, so a malformed finish leaves the transaction
        // waiting for a correct one.
        if (!state.finish()) {
            return new PinpadOutput(PinpadOutput.FNC, Pinpad.PP_INVCALL);
        }

        int decision;

        // The EMV service resumes with these values and reports through onEndProcess() and
        // finishOutput().
        if (state.isWaitingOnline()) {

            try {
                LOG.trace("finish: {}", tlv.toString());
                ew.emv.responseEvent(tlv.toString());
            } catch (RemoteException e) {
                LOG.error("finish: ", e);
                state.error(Pinpad.PP_INTERR);
            }

        } else {

            // && binds before ||: a CHIP card gives 0; otherwise 0 needs code "00" and status
            // digit exactly 0, so host status "9" gives 2 here. Example: a magnetic read with "0"
            // and "00" gives 0, with "0" and "05" gives 2.
            decision = (state.getCardType() == CardStateMachine.CardType.CHIP
                    || authorCode.getString().equals("00") && onlineStatus.getInt().intValue() == 0) ? 0 : 2;

            finalDecisionData.putInt(decision);

            // No card data exists in this path, so the tag and issuer script sizes are zero.
            fncOutTagsSizeData.putInt(0);
            issuerScriptSizeData.putInt(0);

            // success() from FINISH calls on(), which builds the FNC output into fncPinpadOutput
            // before it is returned below.
            state.success();
        }

        clear();

        return fncPinpadOutput;
    }

    public boolean inTransaction() {
        return state.canGoOnChip() || state.isGoingChip() || state.canFinish();
    }

    /**
     * Passes a host TLV list to the EMV service during a contact chip read only. Input is a
     * 2-digit size followed by hex data; a service return of 0 gives 0, any other value PP_INTERR,
     * and a remote failure PP_EXECERR.
     */
    public int change(String parameters) {
        if (state.getCardType() != CardStateMachine.CardType.CHIP) {
            return Pinpad.PP_INVCALL;
        }

        DataNumber size = DataNumber.N(2);
        DynamicField tlvField = new DynamicField(size);
        Format format = new Format(tlvField);
        DataHex data;

        try {
            format.feed(parameters);
            data = (DataHex) tlvField.getData();
        } catch (Exception e) {
            LOG.error("change (param problems): ", e);
            return Pinpad.PP_INVPARM;
        }

        int ret;

        try {
            ret = ew.emv.setTLVList(0, data.getString());
        } catch (RemoteException e) {
            LOG.error("change#ew.emv.setTLVList(tlv) threw ", e);
            return Pinpad.PP_EXECERR;
        }

        if (ret == 0) {
            return 0;
        }

        LOG.error("change#ew.emv.setTLVList(tlv) = {}", ret);
        return Pinpad.PP_INTERR;
    }

    /**
     * Moves the state machine to abort first, then stops the EMV service and, through clear(),
     * blocks until onEndProcess() releases end; the return value is the state machine's answer.
     */
    @Override
    public boolean abort() {
        boolean ret = state.abort();

        stop();
        clear();

        return ret;
    }

    /**
     * Stops the EMV run and the card search and halts, under the lock shared with buildOutput().
     * Releasing chip wakes an EMV callback waiting for the host's chip call, so it does not sit
     * out the full TIMEOUT.
     */
    void stop() {
        critical.lock();

        try {
            LOG.trace("stop() called");

            try {
                ew.emv.stopEMV();
                ew.emv.stopSearch();
                ew.emv.halt();
                chip.release();
            } catch (RemoteException e) {
                LOG.error("stop: ", e);
            }
        } finally {
            critical.unlock();
            LOG.trace("stop() returned");
        }
    }

    /**
     * Waits for the current EMV run to end, then drops both output handlers so later results reach
     * no caller.
     */
    private void clear() {
        LOG.trace("clear() called");

        waitEnd();

        gcrOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
        gocOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;

        LOG.trace("clear() returned");
    }

    /**
     * Blocks with no timeout until releaseEnd(). end is nulled after one wait, so further calls
     * return at once; if the wait is interrupted, end stays set, the interrupt is only logged, and
     * the next call waits again.
     */
    private void waitEnd() {
        LOG.trace("waitEnd() called");

        if (end != null) {
            try {
                LOG.debug("waitEnd: waiting for kernel to releaseEnd transaction");
                end.acquire();
                LOG.debug("waitEnd: released");
                end = null;
            } catch (InterruptedException e) {
                LOG.error("waitEnd: ", e);
            }
        }

        LOG.trace("waitEnd() returned");
    }

    private void releaseEnd() {
        LOG.trace("releaseEnd() called");

        // The field is read once, so a waitEnd() that nulls it in between cannot cause a
        // NullPointerException here.
        Semaphore end = this.end;

        if (end != null) {
            end.release();
            LOG.debug("'end' released");
        }

        LOG.trace("releaseEnd() returned");
    }

    /**
     * Called at every EMV start: a fresh end marks the new run, and a fresh chip drops any permit
     * left from an earlier transaction.
     */
    private void setEnd() {
        end = new Semaphore(0);
        chip = new Semaphore(0);
    }

    /**
     * State machine listener: builds the stage's output on success transitions, turns an error
     * into the error output of the stage that failed, and stops the EMV service. It runs on
     * whichever thread changed the state, often an EMV callback.
     */
    @Override
    public void on(CardStateMachine.CardStatus from, CardStateMachine.CardStatus to) {
        switch (to) {
            case NOT_INIT:
                // Returning to NOT_INIT from any other state ends the run: stop, then wait for
                // onEndProcess() to release end.
                if (from != CardStateMachine.CardStatus.NOT_INIT) {
                    stop();
                    waitEnd();
                }
                break;

            case GOT_CARD:
                buildOutput(PinpadOutput.GCR, 0);
                break;

            case WENT_ON_CHIP:
                buildOutput(PinpadOutput.GOC, 0);
                break;

            case SUCCESS:
                // Only the FINISH stage produces FNC; success from other states, such as a swipe's
                // gotCard() followed by success(), builds nothing here.
                if (from == CardStateMachine.CardStatus.FINISH)
                    buildOutput(PinpadOutput.FNC, 0);
                break;

            case ERROR:
                // Card-read errors are kept for the statusReadCard digit of the next swipe:
                // PP_ERRCARD gives 1, PP_CARDAPPNAV gives 2, PP_TIMEOUT gives 0.
                if (from == CardStateMachine.CardStatus.START_GET_CARD) {
                    if (state.getError() == Pinpad.PP_DUMBCARD
                            || state.getError() == Pinpad.PP_ERRCARD
                            || state.getError() == Pinpad.PP_SAMERR
                            || state.getError() == Pinpad.PP_ERRFALBACK) {
                        lastCardReadStatus = 1;
                    } else if (state.getError() == Pinpad.PP_CARDAPPNAV) {
                        lastCardReadStatus = 2;
                    } else {
                        lastCardReadStatus = 0;
                    }

                    buildOutput(PinpadOutput.GCR, state.getError());
                } else if (from == CardStateMachine.CardStatus.START_GO_ON_CHIP) {
                    buildOutput(PinpadOutput.GOC, state.getError());
                } else if (from == CardStateMachine.CardStatus.FINISH) {
                    buildOutput(PinpadOutput.FNC, state.getError());
                }
                // Every error stops the EMV service, whatever stage failed.
                stop();
                break;

            case ABORT:
                // Aborting while tables are expired wakes GetCardResumer, which sees ABORT and
                // returns without starting the EMV service.
                if (from == CardStateMachine.CardStatus.EXPIRED) {
                    get.release();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Listener of the main card search: a swipe produces the GCR output directly, while an insert
     * or a tap hands the card to the EMV service.
     */
    private SearchCardListener listener = new SearchCardListener.Stub() {

        @Override
        public void onCardSwiped(Bundle track) {

            LOG.trace("SearchCardListener.onCardSwiped");

            // A swipe has no application selection, so these GCR fields are zero.
            cardTypeData.putString("00");
            selectedAppTypeData.putString("00");
            selectedAcquirerIdData.putString("00");
            selectedTableRegIdData.putString("00");

            // Reports why the previous attempt failed, e.g. 1 after a card error.
            statusReadCardData.putInt(lastCardReadStatus);

            String t1 = track.getString("TRACK1");
            String t2 = track.getString("TRACK2");
            String t3 = track.getString("TRACK3");

            // In secure mode the PAN found in each track is replaced in place by pin.secure()
            // output; a track without a PAN, or a missing track, is left as it is.
            if (secure) {

                String pan1 = StringUtils.extractPAN(t1, 1);
                
                if (pan1 != null && t1 != null) {
                    t1 = t1.replace(pan1, pin.secure(pan1, true));
                }
                String pan2 = StringUtils.extractPAN(t2, 2);
                
                if (pan2 != null && t2 != null) {
                    t2 = t2.replace(pan2, pin.secure(pan2, true));
                }
                String pan3 = StringUtils.extractPAN(t3, 3);
                
                if (pan3 != null && t3 != null) {
                    t3 = t3.replace(pan3, pin.secure(pan3, true));
                }
            }

            // Each track is stored on its own, so a track that does not fit its field is logged
            // and the others are still reported.
            try {
                track1Data.putString(t1);
            } catch (Exception e) {
                LOG.error("track1Data.putString(track1) threw ", e);
            }

            try {
                track2Data.putString(t2);
            } catch (Exception e) {
                LOG.error("track2Data.putString(track2) threw ", e);
            }

            try {
                track3Data.putString(t3);
            } catch (Exception e) {
                LOG.error("track3Data.putString(track3) threw ", e);
            }

            // No chip data exists for a swipe; zero strings keep the fixed-width GCR fields
            // filled.
            appPANSeqNumberData.putString("00");
            serviceCodeData.putString("000");
            expDateData.putString("000000");
            balanceData.putString("00000000");
            issuerCountryCodeData.putString("000");

            // gotCard() calls on(GOT_CARD), which serializes GCR, so every field above must be
            // filled first; success() then ends the transaction without a chip stage.
            state.gotCard(CardStateMachine.CardType.MAG);
            state.success();

            try {
                // A swiped card needs no EMV processing, so the EMV service is halted and stopped.
                led.turnOff(1);
                ew.emv.halt();
                ew.emv.stopEMV();
            } catch (RemoteException e) {
                LOG.error("SearchCardListener.onCardSwiped: ", e);
            }
        }

        // Contact card: sets cardType 1 and clears the read status, turns LED 1 off and halts,
        // then calls respondCard().
        @Override
        public void onCardInsert() {
            LOG.trace("SearchCardListener.onCardInsert");

            try {
                lastCardReadStatus = 0;
                mCallbacks.onShowMessage(1, null);
                cardType = 1;
                try {
                    led.turnOff(1);
                    ew.emv.halt();
                } catch (RemoteException e) {
                    LOG.error("SearchCardListener.onCardInsert#led.turnOn(1)", e);
                }

                ew.emv.respondCard();
            } catch (RemoteException e) {
                LOG.error("SearchCardListener.onCardInsert: ", e);
            }
        }

        // Contactless card. Types 0 and 1 are ignored: after 100 ms the search restarts with the
        // same params. Any other type sets cardType 2, replaces the contact AIDs with the
        // contactless AIDs the table allows for the amount, and calls respondCard().
        @Override
        public void onCardPass(int type) {
            LOG.trace("SearchCardListener.onCardPass({})", type);

            if (type <= 1) {
                LOG.error("RF card is Mifare");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    LOG.error("Thread.sleep(100)");
                    Thread.currentThread().interrupt();
                }

                try {
                    ew.emv.searchCard(params, 0, listener);
                } catch (RemoteException e) {
                    LOG.error("emv.searchCard({}, {}, {}): {}", params, 0, listener, e);
                    state.error(Pinpad.PP_EXECERR);
                }
            } else {

                try {
                    lastCardReadStatus = 0;
                    mCallbacks.onShowMessage(1, null);
                    cardType = 2;
                    try {
                        led.turnOn(2);
                    } catch (RemoteException e) {
                        LOG.error("SearchCardListener.onCardPass#led.turnOn(2)", e);
                    }

                    try {
                    	LOG.debug("Clearing Contact AID");
                        // The same clearing call as in onInitEMV(); it runs before submitCless()
                        // so only contactless AIDs remain.
                        ew.emv.manageAID(3, null, true);
                    } catch (RemoteException e) {
                        LOG.error("SearchCardListener.onCardPass: ", e);
                    }

                    ew.submitCless(table.clessApplicationIdentifiers(amount()));

                    ew.emv.respondCard();
                } catch (RemoteException e2) {
                    LOG.error("SearchCardListener.onCardPass: ", e2);
                }
            }
        }

        // A search timeout is not an error: the search restarts with the same params until a card,
        // an error or stop().
        @Override
        public void onTimeout() {
            LOG.trace("timing out");

            try {
                ew.emv.searchCard(params, 0, listener);
            } catch (RemoteException e) {
                LOG.error("emv.searchCard({}, {}, {}): {}", params, 0, listener, e);
                state.error(Pinpad.PP_EXECERR);
            }
        }

        @Override
        public void onError(int code, String message) {
            LOG.error("onError({}, '{}')", code, message);

            if (code == 1) {
                state.error(Pinpad.PP_MCDATAERR);
            } else if (code == 4) {
                state.error(Pinpad.PP_CTLSSMULTIPLE);
            } else {
                state.error(Pinpad.PP_INTERR);
            }
        }
    };

    /**
     * Event handler passed to startEMV(); its callbacks run on the EMV thread, and most steps
     * continue the service through ew.emv.responseEvent().
     */
    private final EMVEventHandler.Stub emvEventHandler = new EMVEventHandler.Stub() {

        // Counter taken from table.nextTransSeqCounter(); onEndProcess() stores it back whatever
        // the outcome.
        private String sequenceCounter;
        // Set by wait flag 3; adds DF8130 for kernel 4 in the next onFinalSelect() and is cleared
        // there. onInitEMV() does not reset it, so it survives the restart of the EMV run.
        private boolean presentAgain = false;
        // True once onFinalSelect() sent the transaction data; onEndProcess() uses it to choose
        // the APPNAUT codes over the APPNAV codes.
        private boolean triedSelect = false;
        // Table row of the finally selected AID; getOutput() reads code table support, labels and
        // version columns from it.
        private ContentValues aidParameters;
        // PAN read in getOutput(), used for online PIN entry.
        private String pan;
        // Keeps message 9 to one showing per EMV run.
        private boolean pinBlockedNotified;

        // Start of an EMV run: resets per-run flags, creates new end and chip semaphores, clears
        // AIDs and revoked certificates in the service, then loads revoked certificates and AIDs
        // from the tables that GetCardResumer already filtered.
        @Override
        public void onInitEMV() {
            LOG.trace("EMVEventHandler.onInitEMV");
            
            pinBlockedNotified = false;
            triedSelect = false;
            
            setEnd();

            try {
                LOG.debug("clearing AIDs and Certificates");
                ew.emv.manageAID(3, null, true);
                ew.emv.manageRecCert(3, null);
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onInitEMV (problem clearing): ", e);
            }

            table.emvApplicationIdentifiers();

            ew.submitRevokedCertificates(table.revokedCertificates());

            ew.submitEMV(table.applicationIdentifiers());
        }

        // The EMV service asks for a card. Flag 0 starts the search, first prompting (message 2
        // when contactless is off, otherwise LED 1 and message 3) unless a card is already
        // inserted; flag 2 starts a contactless-only search for a second tap; flags 1 and 3 end
        // the transaction with contactless errors, flag 3 also setting presentAgain; any other
        // flag is PP_INTERR.
        @Override
        public void onWaitCard(int flag) {
            LOG.trace("onWaitCard: flag {}", flag);

            if (flag == 0) {
                try {
                    if (!ic.isCardIn()) {
                        if (!isClessEnabled) {
                            mCallbacks.onShowMessage(2, null);
                        } else {
                            led.turnOn(1);
                            mCallbacks.onShowMessage(3, null);
                        }
                    }
                    try {
                    	LOG.trace("Searching for Cards");
                        ew.emv.searchCard(params, 0, listener);
                    } catch (RemoteException e) {
                        LOG.error("emv.searchCard({}, {}, {}): {}", params, 0, listener, e);
                        state.error(Pinpad.PP_EXECERR);
                    }
                } catch (RemoteException e3) {
                    LOG.error("onWaitCard: ", e3);
                }
            } else if (flag == 1) {
                state.error(Pinpad.PP_CTLSSPROBLEMS);
            } else if (flag == 3) {
            	presentAgain = true;
                state.error(Pinpad.PP_CTLSSEXTCVM);
            } else if (flag == 2) {
                LOG.trace("Searching for Card to Process SecondTap");
                mCallbacks.onShowMessage(16, null);
                try {
                    Bundle params2 = new Bundle();
                    params2.putBoolean("supportMagCard", false);
                    params2.putBoolean("supportICCard", false);
                    params2.putBoolean("supportRFCard", true);
                    // Second-tap listener: only a tap continues the EMV service; a swipe or insert
                    // does nothing, a timeout is PP_TIMEOUT and any error PP_CTLSSMULTIPLE.
                    ew.emv.searchCard(params2, 0, new SearchCardListener.Stub() {
                        @Override
                        public void onCardSwiped(Bundle track) {

                        }
                        @Override
                        public void onCardInsert() {
                        }
                        @Override
                        public void onCardPass(int type) {
                            LOG.trace("Second Tap detected");
                            try {
                                ew.emv.respondCard();
                            } catch (RemoteException ex) {
                                LOG.error("emv.respondCard() ", ex);
                                state.error(Pinpad.PP_EXECERR);
                            }
                        }

                        @Override
                        public void onTimeout() {
                            state.error(Pinpad.PP_TIMEOUT);
                        }
                        @Override
                        public void onError(int code, String message) {
                            LOG.error("onError({}, '{}')", code, message);
                            state.error(Pinpad.PP_CTLSSMULTIPLE);
                        }
                    });
                } catch (RemoteException e2) {
                    LOG.error("emv.searchCard({}, {}, {}): {}", params, 0, listener, e2);
                    state.error(Pinpad.PP_EXECERR);
                }
            } else {
                state.error(Pinpad.PP_INTERR);
            }
        }

        // Chooses among candidate applications. Candidates without table parameters are dropped,
        // and for a tap also those the table rejects for the amount. For a tap where every kept
        // AID has CTLSSELMODE "0", the one with the lowest APID is answered without asking;
        // otherwise the user picks from a menu of labels. A tap with no candidate left fails with
        // PP_CTLSSAPPNAV.
        @Override
        public void onAppSelect(boolean reselect, List<CandidateAID> list) {
            LOG.trace("onAppSelect: reselect {}", reselect);
            boolean prioritySelect = cardType == 2;
            List<CandidateAID> cAIDs = new ArrayList<>();
            CandidateAID chosen = null;
            int sel = 0;

            if (reselect) {
                mCallbacks.onShowMessage(6, null);
            }

            // labels is filled in step with cAIDs through sel, so menu entry i answers
            // cAIDs.get(i).
            String[] labels = new String[list.size()];

            for (CandidateAID candidateAID : list) {
                final ContentValues candidateParameters = table.parameters(candidateAID.getAID());
                if (candidateParameters == null) {
                    LOG.error("EMVEventHandler.onAppSelect: aidParameters is null");
                    continue;
                }
                if (cardType == 2 && !table.isValidCless(candidateParameters, amount())) {
                    continue;
                }
                cAIDs.add(candidateAID);
                if (cardType == 2) {
                    // A single kept candidate with another selection mode turns automatic
                    // selection off for all of them.
                    prioritySelect &= candidateParameters.getAsString("CTLSSELMODE").equals("0");
                }

                LOG.info("candidate.getLangPref = [{}]; candidate.getAppLabel = [{}]",
                        candidateAID.getLangPref() == null ? "<null>" : Arrays.toString(candidateAID.getLangPref()),
                        candidateAID.getAppLabel() == null ? "<null>" : Arrays.toString(candidateAID.getAppLabel()));

                if (candidateAID.getAppLabel() != null && candidateAID.getAppLabel().length != 0) {
                    // tcti is a 10-bit mask from bytes 3 and 4 of ADDTRMCP, which must therefore
                    // hold at least 5 bytes; bit n-1 set means code table n is supported. Example:
                    // tc[3] 0x00 and tc[4] 0x03 give tcti 3, so icti 1 or 2 decode getAPN() as
                    // ISO-8859-1 or ISO-8859-2, while icti 3 falls back to the application label.
                    byte[] tc = cvhex2bytes(candidateParameters, "ADDTRMCP");
                    int tcti = (tc[3] & 0x03) << 8 | tc[4] & 0xFF;
                    LOG.info("tcti = {}", tcti);
                    byte icti = candidateAID.getIssCTIndex();
                    LOG.info("icti = {}", icti);
                    if (icti > 0 && (tcti & 1 << (icti - 1)) != 0) {
                        try {
                            LOG.info("Decoding from charset ISO-8859-" + icti);
                            // The array index is evaluated before the right-hand side, so when the
                            // charset is unsupported sel has already advanced; that slot stays
                            // null and labels stay aligned with cAIDs.
                            labels[sel++] = new String(candidateAID.getAPN(), "ISO-8859-" + icti);
                            LOG.info("Result: [{}]", labels[sel - 1]);
                        } catch (UnsupportedEncodingException e) {
                            LOG.error("EMVEventHandler.onAppSelect: charset error");
                            continue;
                        }
                    } else {
                        labels[sel++] = BytesUtil.fromBytes(candidateAID.getAppLabel());
                        LOG.info("Result: [{}]", labels[sel - 1]);
                    }
                } else {
                    // The card gave no label, so DEFLABEL from the table is shown.
                    LOG.info("Using label from table: [{}]", candidateParameters.getAsString("DEFLABEL"));
                    labels[sel++] = candidateParameters.getAsString("DEFLABEL");
                }
            }

            int count = cAIDs.size();

            if (count == 0 && cardType == 2) {
                LOG.error("EMVEventHandler.onAppSelect: no cless applications that matches criteria");
                state.error(Pinpad.PP_CTLSSAPPNAV);
                return;
            }

            if (prioritySelect) {
                // Only a strictly lower APID replaces the current choice, so on a tie the earlier
                // candidate stays.
                for (sel = 0; sel < count; sel += 1) {
                    CandidateAID candidate = cAIDs.get(sel);

                    // Priority 1 is the highest.
                    if (chosen == null || candidate.getAPID() < chosen.getAPID()) {
                        chosen = candidate;
                    }
                }

                if (chosen == null) {
                    LOG.error("EMVEventHandler.onAppSelect: null on high priority application");
                    if (cardType == 2) {
                        state.error(Pinpad.PP_CTLSSAPPNAV);
                    } else {
                        state.error(Pinpad.PP_CARDAPPNAV);
                    }
                    return;
                }

                try {
                    ew.emv.responseEvent(TLVData.fromData("9F06", chosen.getAID()).toString());
                } catch (RemoteException e5) {
                    LOG.error("EMVEventHandler.onAppSelect: ", e5);
                    state.error(Pinpad.PP_EXECERR);
                }

            } else {
                // A selection outside the list becomes PP_INVPARM, and any non-zero result fails
                // the transaction instead of answering the EMV service.
                mCallbacks.onShowMenu(4, null, Arrays.copyOf(labels, count), new PinpadCallbacks.MenuResult() {
                    @Override
                    public void setResult(int ret, int sel) {
                        try {
                            if (sel >= count) {
                                LOG.error("menuResult.setResult#[sel >= cAIDs.size()]");
                                ret = Pinpad.PP_INVPARM;
                            }

                            if (ret == 0) {
                                ew.emv.responseEvent(
                                        TLVData.fromData("9F06", cAIDs.get(sel).getAID()).toString());
                            } else {
                                state.error(ret);
                            }
                        } catch (RemoteException e) {
                            LOG.error("PinpadCallbacks.setResult: ", e);
                        }
                    }
                });
            }
        }

        // Sets up the EMV service for the chosen AID. A missing table row fails with
        // PP_CTLSSAPPNAV or PP_CARDAPPNAV; otherwise GCR gets the selected app type, acquirer and
        // record, DDOL and TDOL are set, terminal parameters that depend on the kernel ID are
        // sent, and amount, date, time, sequence counter and a zero other amount go out to
        // continue.
        @Override
        public void onFinalSelect(FinalData data) {
            LOG.trace("onFinalSelect: {}", USDKDescriber.describeObject(data));

            statusReadCardData.putInt(0);
            aidParameters = table.parameters(data.getAID());

            if (aidParameters == null) {
                LOG.error("EMVEventHandler.onFinalSelect: aidParameters is null");
                if (cardType == 2) {
                    state.error(Pinpad.PP_CTLSSAPPNAV);
                } else {
                    state.error(Pinpad.PP_CARDAPPNAV);
                }

                return;
            }

            LOG.trace("onFinalSelect: aid selected: {}", aidParameters);

            // From here acquirerId is the AID's acquirer, so the sequence counter and a later
            // resume() use it.
            acquirerId = aidParameters.getAsString("ACQ");

            selectedAcquirerIdData.putString(acquirerId);
            selectedAppTypeData.putString(aidParameters.getAsString("APPTYPE"));
            selectedTableRegIdData.putString(aidParameters.getAsString("RECIDX"));

            if (cardType == 2) {
                try {
                    led.turnOn(3);
                } catch (RemoteException exx) {
                    LOG.error("onFinalSelect#led.turnOn(3)", exx);
                }
            }

            try {
                int status = 0;

                // DDOL and TDOL are set only when non-empty after DOLUtil.removeInvalid(); status
                // stays 0 when a list is skipped, and a non-zero answer fails with PP_CARDINVDATA.
                String ddol = DOLUtil.removeInvalid(aidParameters.getAsString("DDOLDEF"));
                if (!ddol.isEmpty()) {
                    status = ew.emv.setDOL(1, ddol);
                    LOG.debug("onFinalSelect (ddol): {}, DDOL = {}", status, ddol);
                }
                if (status != 0) {
                    state.error(Pinpad.PP_CARDINVDATA);
                    return;
                }

                String tdol = DOLUtil.removeInvalid(aidParameters.getAsString("TDOLDEF"));
                if (!tdol.isEmpty()) {
                    status = ew.emv.setDOL(2, tdol);
                    LOG.debug("onFinalSelect (tdol): {}, TDOL = {}", status, tdol);
                }
                if (status != 0) {
                    state.error(Pinpad.PP_CARDINVDATA);
                    return;
                }
            } catch (RemoteException e) {
                // A remote failure while setting the lists is only logged; processing continues.
                LOG.error("onFinalSelect (failed to set DOLs): ", e);
            }

            TLVDataList parameters = new TLVDataList();
            // tc is changed below for contactless kernels: 9F1D is computed from tc before any bit
            // is cleared, and 9F33 is added only after the kernel-specific changes.
            byte[] tc = cvhex2bytes(aidParameters, "TRMCAPAB");
            byte[] ts = cvhex2bytes(aidParameters, "ADDTRMCP");

            parameters.addTLV(TLVData.fromData("9F1A", cv2bcd(aidParameters, "TRMCNTRY")));
            parameters.addTLV(TLVData.fromData("5F2A", cv2bcd(aidParameters, "TRMCURR")));
            parameters.addTLV(TLVData.fromData("5F36", cv2bcd(aidParameters, "TRMCURREXP")));
            parameters.addTLV(TLVData.fromData("9F16", cv2bytes(aidParameters, "MERCHID")));
            parameters.addTLV(TLVData.fromData("9F15", cv2bcd(aidParameters, "MCC")));
            parameters.addTLV(TLVData.fromData("9F1C", cv2bytes(aidParameters, "TRMID")));
            parameters.addTLV(TLVData.fromData("9F1D",
                    EMVTools.terminalRiskManagementData(
                            tc, owner.getPropertiesBoolean("clss-ms-disabled", false))));

            parameters.addTLV(TLVData.fromData("9F35", cv2bcd(aidParameters, "TRMTYPE")));
            parameters.addTLV(TLVData.fromData("9F1B", cvhex2bytes(aidParameters, "FLRLIMIT")));
            parameters.addTLV(TLVData.fromData("9F53", cv2bytes(aidParameters, "TCC")));

            // Additional Terminal Capabilities
            parameters.addTLV(TLVData.fromData("9F40", ts));

            // Kernel 0 uses the contact TAC columns and tc unchanged; every other kernel uses the
            // CTLS TAC columns and gets bits cleared in tc.
            if (data.getKernelID() == 0) {

                parameters.addTLV(TLVData.fromData("DF918110", cvhex2bytes(aidParameters, "TACDEF")));
                parameters.addTLV(TLVData.fromData("DF918111", cvhex2bytes(aidParameters, "TACDEN")));
                parameters.addTLV(TLVData.fromData("DF918112", cvhex2bytes(aidParameters, "TACONL")));

                parameters.addTLV(TLVData.fromData("9F33", tc));

            } else {
                
                parameters.addTLV(TLVData.fromData("DF918110", cvhex2bytes(aidParameters, "CTLSTACDEF")));
                parameters.addTLV(TLVData.fromData("DF918111", cvhex2bytes(aidParameters, "CTLSTACDEN")));
                parameters.addTLV(TLVData.fromData("DF918112", cvhex2bytes(aidParameters, "CTLSTACONL")));

                // Clears two bits of byte BYTE_2 for every contactless kernel, before any
                // kernel-specific value is derived from tc.
                tc[EMVTools.BYTE_2] &= ~(EMVTools.BIT_8 | EMVTools.BIT_5);

                // Contactless limits are hex text in the table and are converted with hexToBcd()
                // to 12 digits.
                if (data.getKernelID() == 3) {

                    parameters.addTLV(TLVData.fromData("DF8124",
                            BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));

                    parameters.addTLV(TLVData.fromData("DF8123",
                            BytesUtil.hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));

                    parameters.addTLV(TLVData.fromData("DF8126",
                            BytesUtil.hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));

                    // 9F66 is derived from tc after the BYTE_2 change; bit 8 of BYTE_3 is cleared
                    // only afterwards, so that change reaches 9F33 alone.
                    parameters.addTLV(TLVData.fromData("9F66",
                            EMVTools.terminalTransactionQualifiers(tc,
                                    owner.getPropertiesBoolean("clss-ms-disabled", false))));

                    tc[EMVTools.BYTE_3] &= ~EMVTools.BIT_8;

                } else if (data.getKernelID() == 2) {

                    parameters.addTLV(TLVData.fromData("DF8124",
                            BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));

                    // Both DF8124 and DF8125 take the CTLSTRNLIM column.
                    parameters.addTLV(TLVData.fromData("DF8125",
                            BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));

                    parameters.addTLV(TLVData.fromData("DF8123",
                            BytesUtil.hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));

                    parameters.addTLV(TLVData.fromData("DF8126",
                            BytesUtil.hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));

                    parameters.addTLV(TLVData.fromData("DF918204", 1));

                    if (owner.getPropertiesBoolean("clss-ms-disabled", false)) {
                        parameters.addTLV(TLVData.fromData("DF918201", 1));
                    }

                    // Computed from tc[1] as it stands at this point, with the value 8 masked out.
                    parameters.addTLV(TLVData.fromData("DF918205", tc[1] & ~8));

                    parameters.addTLV(TLVData.fromData("DF918206", 0x08));

                    parameters.addTLV(TLVData.fromData("9F6D",
                            cvhex2bytes(aidParameters, "CTLSAPPVER")));
                    
                    tc[EMVTools.BYTE_3] &= ~EMVTools.BIT_8;
                    tc[EMVTools.BYTE_3] &= ~EMVTools.BIT_7;

                } else if (data.getKernelID() == 4) {

                    parameters.addTLV(TLVData.fromData("DF8124",
                            BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));

                    parameters.addTLV(TLVData.fromData("DF8123",
                            BytesUtil.hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));

                    parameters.addTLV(TLVData.fromData("DF8126",
                            BytesUtil.hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));

                    parameters.addTLV(TLVData.fromData("9F6D", 200));

                    parameters.addTLV(TLVData.fromData("9F6E",
                            EMVTools.terminalContactlessCapabilities(tc,
                                    owner.getPropertiesBoolean("clss-ms-disabled", false))));
                    // Set by wait flag 3 in an earlier run of this handler.
                    if (presentAgain) {
                        parameters.addTLV(TLVData.fromData("DF8130", 1));
                    }

                } else if (data.getKernelID() == 6) {

                    parameters.addTLV(TLVData.fromData("DF8124",
                            BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));

                    parameters.addTLV(TLVData.fromData("DF8123",
                            BytesUtil.hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));

                    parameters.addTLV(TLVData.fromData("DF8126",
                            BytesUtil.hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));

                    parameters.addTLV(TLVData.fromData("9F66",
                            EMVTools.terminalTransactionQualifiers(tc,
                                    owner.getPropertiesBoolean("clss-ms-disabled", false))));

                    tc[EMVTools.BYTE_3] &= ~EMVTools.BIT_8;

                } else if (data.getKernelID() == -34 ||
                        data.getKernelID() == 1 ||
                        data.getKernelID() == 5 ||
                        data.getKernelID() == 7) {
                    // These kernel IDs are recognized but refused with PP_CARDINV, the same code
                    // an unknown ID gets.
                    LOG.error("onFinalSelect: Card not supported [{}]", data.getKernelID());
                    state.error(Pinpad.PP_CARDINV);
                    return;

                } else {
                    LOG.error("onFinalSelect: Unknown kernel type ({})", data.getKernelID());
                    state.error(Pinpad.PP_CARDINV);
                    return;
                }
                // Added after all kernel-specific bit changes.
                parameters.addTLV(TLVData.fromData("9F33", tc));
            }

            // Reached only for a supported kernel; the error returns above leave presentAgain as
            // it was.
            presentAgain = false;
            
            try {
                LOG.debug("onFinalSelect (AID): {}", parameters.toString());
                ew.emv.setTLVList(data.getKernelID(), parameters.toString());
            } catch (RemoteException e) {
                LOG.error("onFinalSelect (failed to setTLVList): ", e);
                state.error(Pinpad.PP_EXECERR);
                return;
            }

            // Fetched per acquirer now and stored back in onEndProcess().
            sequenceCounter = table.nextTransSeqCounter(acquirerId);

            TLVDataList appData = new TLVDataList();

            // Amount, date, time and counter are BCD-packed; the zero other amount and the two
            // zero values match chip()'s all-zero case.
            appData.addTLV(TLVData.fromData("9F02", BytesUtil.bcd(amount)));
            appData.addTLV(TLVData.fromData("9A", BytesUtil.bcd(transDate)));
            appData.addTLV(TLVData.fromData("9F21", BytesUtil.bcd(transTime)));
            appData.addTLV(TLVData.fromData("9F41", BytesUtil.bcd(sequenceCounter)));
            appData.addTLV(TLVData.fromData("9F03", BytesUtil.bcd("000000000000")));

            appData.addTLV(TLVData.fromData("DF918104", 0));
            appData.addTLV(TLVData.fromData("9C", 0));


            try {
                // Set before sending, so an error that onEndProcess() sees after this point
                // reports the APPNAUT codes rather than APPNAV.
                triedSelect = true;
                LOG.trace("onFinalSelect: {}", appData.toString());
                ew.emv.responseEvent(appData.toString());
            } catch (RemoteException e) {
                LOG.error("onFinalSelect (failed to responseEvent): ", e);
                state.error(Pinpad.PP_EXECERR);
            }
        }

        // Runs after the card's records are read. MSD flows are refused; the CA key for the card's
        // index and AID is set when the table has it, and a missing or rejected key is only
        // logged. Contactless and magnetic-stripe flows continue at once with no extra data; a
        // contact flow builds GCR through getOutput() and is answered later by chip() with the
        // transaction values.
        @Override
        public void onReadRecord(CardRecord cardRecord) {

            LOG.trace("onReadRecord: {}", USDKDescriber.describeObject(cardRecord));

            if (cardRecord.getFlowType() == UEMVWrapper.FLOW_MS_MSD || cardRecord.getFlowType() == UEMVWrapper.FLOW_MS_MSD_LEGACY) {
                state.error(Pinpad.PP_CARDINV);
                return;
            }

            final ContentValues vCapk = table.publicKey(cardRecord.getPubKIndex(), cardRecord.getAID());

            if (vCapk == null) {
                LOG.error("EMVEventHandler.onReadRecord: no public key for cardRecord.getPubKIndex(): {}," +
                                " cardRecord.getAID(): {}", cardRecord.getPubKIndex(),
                        BytesUtil.bytes2HexString(cardRecord.getAID()));
            } else {

                CAPublicKey key = convertCAPublicKey(vCapk);

                int ret = 0;

                try {
                    ret = ew.emv.setCAPubKey(key);
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onReadRecord: ", e);
                }

                if (ret != 0) {

                    LOG.error("EMVEventHandler.onReadRecord: (problems to set Pub Key) error code {}", ret);
                }

            }

            try {
                if (isMagStripe(cardRecord.getFlowType())) {
                    LOG.trace("onReadRecord: Cless or MagStripe detected, continuing");
                    ew.emv.responseEvent(null); // no additional data
                } else if (isCless(cardRecord.getFlowType())) {
                    LOG.trace("onReadRecord: Cless or MagStripe detected, continuing");
                    ew.emv.responseEvent(null); // no additional data
                } else {
                    getOutput(cardRecord.getFlowType());
                }

            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onReadRecord: ", e);
            }
        }

        // Cardholder verification. The listener turns PIN outcomes into CHV responses: a non-zero
        // error or cancel sends FAIL, confirm sends SUCCESS or BYPASS by its status flag. Message
        // 8 warns when one try is left and no blocked notice was shown. After executeCVM(), no CVM
        // and signature are answered SUCCESS here, PIN types rely on the listener, and unknown
        // types get NOT_EXECUTED.
        @Override
        public void onCardHolderVerify(CVMMethod cvm) {
            LOG.trace("onCardHolderVerify: {}", USDKDescriber.describeObject(cvm));

            OnPinEntryListener.Stub listener = new OnPinEntryListener.Stub() {
                @Override
                public void onInput(int len, int key) {
                }
                @Override
                public void onError(int error) {
                    if (error != 0) {
                        try {
                            ew.emv.responseEvent(buildCHVResponse(CHVStatus.FAIL));
                        } catch (RemoteException e) {
                            LOG.error("OnPinEntryListener.onError: ", e);
                        }
                    }
                }

                @Override
                public void onConfirm(byte[] pinBlock, boolean status) {
                    try {
                        if (!status) {
                            ew.emv.responseEvent(buildCHVResponse(CHVStatus.SUCCESS));
                        } else {
                            ew.emv.responseEvent(buildCHVResponse(CHVStatus.BYPASS));
                        }
                    } catch (RemoteException e) {
                        LOG.error("OnPinEntryListener.onConfirm: ", e);
                        state.error(Pinpad.PP_EXECERR);
                    }
                }

                @Override
                public void onCancel() {
                    try {
                        ew.emv.responseEvent(buildCHVResponse(CHVStatus.FAIL));
                    } catch (RemoteException e) {
                        LOG.error("OnPinEntryListener.onCancel: ", e);
                    }
                }
            };
            
            // Checked before the tries count, so the last-try warning is skipped once the blocked
            // notice was shown.
            notifyOfflinePinBlocked();

            LOG.info("[before executeCVM] pinBlockedNotified = {}", pinBlockedNotified);
            LOG.info("[before executeCVM] getPINTimes() = {}", cvm.getPINTimes());

            // Example: getPINTimes() 1 shows message 8; 3 shows nothing, and a failed check later
            // shows message 7 with "2".
            triesLeft = cvm.getPINTimes();
            
            if (!pinBlockedNotified && triesLeft == 1) {
                mCallbacks.onShowMessage(8, null);
            }
            
            // Blocks for PIN types until entry ends; type 3 only sets the signature flag.
            executeCVM(cvm.getCVM(), pan, listener);

            LOG.info("[after executeCVM] pinBlockedNotified = {}", pinBlockedNotified);
            LOG.info("[after  executeCVM] getPINTimes() = {}", cvm.getPINTimes());

            try {
                switch (cvm.getCVM()) {
                    case 3: // signature
                        ew.emv.responseEvent(buildCHVResponse(CHVStatus.SUCCESS));
                        break;
                    case 0: // no CVM
                        ew.emv.responseEvent(buildCHVResponse(CHVStatus.SUCCESS));
                        break;
                    // The listener's callbacks send the answer for offline PIN; only the tries
                    // count is read again here.
                    case 1:
                        triesLeft = cvm.getPINTimes();
                        break;
                    // Types 2 and 4 are answered by the listener; types 5 and 6 send nothing from
                    // this method.
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    		break;
                    default:
                        ew.emv.responseEvent(buildCHVResponse(CHVStatus.NOT_EXECUTED));
                        break;
                }
            } catch (RemoteException e) {
                state.error(Pinpad.PP_EXECERR);
            }
        }

        // The EMV service reached its online step. If the read is still at the card stage,
        // getOutput() builds GCR and the thread waits up to TIMEOUT seconds for chip(). In the
        // chip stage it runs the CVM, marks the online wait and builds GOC; the service then waits
        // for finish().
        @Override
        public void onOnlineProcess(TransData data) {
            LOG.trace("onOnlineProcess: {}", USDKDescriber.describeObject(data));

            if (state.isGettingCard()) {
                getOutput(data.getFlowType());
                try {
                    LOG.debug("wait for goOnChip call");
                    // The host did not call chip() in time: the transaction fails with PP_TIMEOUT,
                    // which on() reports in that stage's output.
                    if (!chip.tryAcquire(TIMEOUT, TimeUnit.SECONDS)) {
                        LOG.error("onOnlineProcess#chipTimeout");
                        state.error(Pinpad.PP_TIMEOUT);
                        return;
                    }
                } catch (InterruptedException e) {
                    LOG.error("onOnlineProcess#chip.acquire", e);
                    state.error(Pinpad.PP_INTERR);
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            if (state.isGoingChip()) {
                notifyOfflinePinBlocked();

                executeCVM(data.getCVM(), pan, null);

                state.awaitOnline();

                chipOutput(data, CardStateMachine.TransType.ONLINE);
            }
        }

        // End of an EMV run. Stores the sequence counter, then maps a non-zero status, together
        // with the detail tag DF91810F, to a pinpad error; for status 0 it builds the remaining
        // outputs by card type. It then halts and releases end, which unblocks clear() in finish()
        // or abort().
        @Override
        public void onEndProcess(int status, TransData data) {
            LOG.trace("onEndProcess: [{}], {}", Integer.toHexString(status), USDKDescriber.describeObject(data));

            String errorDetail;

            if (sequenceCounter != null && sequenceCounter.length() > 0) {
                table.storeTransSeqCounter(acquirerId, sequenceCounter);
            }

            if (status != 0) {
                LOG.error("EMVEventHandler.onEndProcess: {}", Integer.toHexString(status));

                errorDetail = "";

                try {
                    errorDetail = ew.emv.getTLV("DF91810F");

                    if (!errorDetail.isEmpty()) {
                        LOG.error("Error Detail: {}", errorDetail);
                    }
                } catch (RemoteException e2) {
                    LOG.error("onEndProcess#emv.getTLV('DF91810F') ", e2);
                }

                try {
                    // Status codes map to contact or contactless errors depending on cardType;
                    // codes not listed become PP_INTERR.
                    switch (status) {

                        case -257499135:
                            state.error(Pinpad.PP_CTLSSAPPNAV);
                            break;

                        case -240910333:
                        case 60941:
                            if (cardType == 1) {
                                if (!ic.isCardIn()) {
                                    state.error(Pinpad.PP_NOCARD);
                                } else {
                                    state.error(Pinpad.PP_CARDPROBLEMS);
                                }
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;

                        case -240863489:
                            if (errorDetail.equals("FDA7E2E0") && cardType == 1 && !ic.isCardIn()) {
                                state.error(Pinpad.PP_NOCARD);
                                break;
                            }

                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDPROBLEMS);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;

                        case -218979834:
                        case -190727948:
                        case -157166858:
                            state.error(Pinpad.PP_CTLSFALLBACK);
                            break;

                        case -218975758:
                            if (errorDetail.equals("A8C4FF04")) {
                                state.error(Pinpad.PP_CTLSFALLBACK);
                            } else {
                                state.error(Pinpad.PP_INTERR);
                            }
                            break;

                        case -207552510:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDPROBLEMS);
                            } else if (data.getFlowType() == UEMVWrapper.FLOW_EMV_QVSDC) {
                                state.error(Pinpad.PP_CTLSFALLBACK);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;

                        case -207510007:
                        case -207509517:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDINVDATA);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;

                        case -207510001:
                        case 60942:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDPROBLEMS);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;

                        case 40961:
                            state.error(Pinpad.PP_DUMBCARD);
                            break;

                        case 40962:
                            state.error(Pinpad.PP_ERRCTLSS);
                            break;

                        case 40964:
                            state.error(Pinpad.PP_INVCALL);
                            break;

                        case 40965:
                            state.error(Pinpad.PP_INVPARM);
                            break;

                        case 40966:
                            state.error(Pinpad.PP_CARDINV);
                            break;

                        case 60930:
                            if (cardType == 1) {
                                // triedSelect separates failures before and after onFinalSelect()
                                // sent the transaction data.
                                if (triedSelect) {
                                    state.error(Pinpad.PP_CARDAPPNAUT);
                                } else {
                                    state.error(Pinpad.PP_CARDAPPNAV);
                                }
                            } else if (triedSelect) {
                                state.error(Pinpad.PP_CTLSSAPPNAUT);
                            } else {
                                state.error(Pinpad.PP_CTLSSAPPNAV);
                            }
                            break;

                        case 60932:
                            state.error(Pinpad.PP_CARDEXPIRED);
                            break;

                        case 60935:
                            state.error(Pinpad.PP_CANCEL);
                            break;

                        case 60936:
                            if (cardType == 2) {
                                state.error(Pinpad.PP_CTLSSEXTCVM);
                            } else {
                                state.error(Pinpad.PP_ERRCARD);
                            }
                            break;

                        case 60938:
                            // Message 11 is shown for both card types before the error.
                            mCallbacks.onShowMessage(11, null);
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDINVALIDAT);
                            } else {
                                state.error(Pinpad.PP_CTLSSINVALIDAT);
                            }
                            break;

                        case 60939:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDINVALIDAT);
                            } else if (triedSelect) {
                                state.error(Pinpad.PP_CTLSSAPPNAUT);
                            } else {
                                state.error(Pinpad.PP_CTLSSAPPNAV);
                            }
                            break;

                        default:
                            state.error(Pinpad.PP_INTERR);
                    }

                } catch (RemoteException e) {
                    LOG.error("onEndProcess", e);
                    state.error(Pinpad.PP_EXECERR);
                }

                // Every failed run turns all four LEDs off.
                try {
                    led.turnOff(1);
                    led.turnOff(2);
                    led.turnOff(3);
                    led.turnOff(4);
                } catch (RemoteException e1) {
                    LOG.error("onEndProcess#CLESS leds");
                }

            } else {

                // Success on a contact card: an online run gets its FNC result; an offline run
                // runs the final CVM and builds GOC, and AC type 0 ends the transaction at once.
                if (cardType == 1) {
                    LOG.info("onEndProcess: CHIP");
                    if (state.getTransType() == CardStateMachine.TransType.ONLINE) {
                        LOG.info("onEndProcess: ONLINE");
                        finishOutput(data);
                    } else {
                        LOG.info("onEndProcess: OFFLINE");
                        notifyOfflinePinBlocked();
                        
                        executeCVM(data.getCVM(), pan, null);

                        chipOutput(data, CardStateMachine.TransType.OFFLINE);

                        if (data.getACType() == 0) {
                            state.success();
                        }

                    }

                } else {
                    LOG.info("onEndProcess: CLESS");

                    // For a tap GCR may still be pending; getOutput() builds it here.
                    if (state.isGettingCard()) {
                        getOutput(data.getFlowType());
                    }

                    // Magnetic-stripe mode has no chip stage, so the read ends with success.
                    if (isMagStripe(data.getFlowType())) {
                        state.success();
                    } else {

                        // Waits for chip() only while the host has not got past it; stop() also
                        // releases this wait.
                        if (state.canGoOnChip() || state.isGoingChip()) {
                            try {
                                if (!chip.tryAcquire(TIMEOUT, TimeUnit.SECONDS)) {
                                    LOG.error("onEndProcess#chipTimeout");
                                    state.error(Pinpad.PP_TIMEOUT);
                                }
                            } catch (InterruptedException e) {
                                LOG.error("onEndProcess#chip.acquire", e);
                                state.error(Pinpad.PP_INTERR);
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }

                        if (state.isGoingChip()) {
                            // The CID is fed under 9F27 before the GOC output is built.
                            ew.feedTag("9F27", BytesUtil.bytes2HexString(BytesUtil.newBuffer(data.getCID())));

                            executeCVM(data.getCVM(), pan, null);

                            // Example: AC type 0 gives transaction status "1" in GOC and success
                            // at once; type 2 gives "2" and leaves the rest to finish().
                            if (data.getACType() == 0) {
                                LOG.info("onEndProcess: OFFLINE DENIAL");
                                chipOutput(data, CardStateMachine.TransType.OFFLINE);
                                state.success();
                            } else if (data.getACType() == 1) {
                                LOG.info("onEndProcess: OFFLINE APPROVAL");
                                chipOutput(data, CardStateMachine.TransType.OFFLINE);
                            } else if (data.getACType() == 2) {
                                LOG.info("onEndProcess: ONLINE REQUEST");
                                chipOutput(data, CardStateMachine.TransType.ONLINE);
                            }
                        } else if (state.isOnline()) {
                            LOG.info("onEndProcess: ONLINE");
                            // A contactless run already in its online wait gets its FNC result
                            // here.
                            finishOutput(data);
                        }
                    }
                }

            }

            // Halting comes before releasing end, so a caller waiting in clear() resumes only
            // after the halt.
            try {
                ew.emv.halt();
            } catch (RemoteException e) {
                LOG.error("onEndProcess#ew.emv.halt()");
            }

            releaseEnd();
        }

        @Override
        public void onSendOut(int arg0, byte[] arg1) {

        }

        @Override
        public void onObtainData(int arg0, byte[] arg1) {

        }

        @Override
        public void onCardChecked(int arg0) {

        }

        // Offline PIN check by the pinpad controller. A failed check counts a try, clears the
        // offline flag in GOC and, when more than one try remained, shows message 7 with the tries
        // left after this one: triesLeft 3 shows "2".
        @Override
        public void onVerifyOfflinePin(int encryptAlgorithm, byte[] pinBlock,
                                       CAPublicKey capk, OfflinePinVerifyResult result) {

            LOG.debug("onVerifyOfflinePin() called");

            try {

                if (!pin.verify(encryptAlgorithm,
                        pinBlock, capk, result)) {
                	tryCount += 1;
                	isPinOfflineData.overrideBytes(BytesUtil.toBytes("0"));

                	if (triesLeft > 1) {
                        mCallbacks.onShowMessage(7, String.valueOf(triesLeft - 1));
                    }
                	
                }
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onVerifyOfflinePin: ", e);
            }

        }

        // Reads tag 95 and shows message 9 once per EMV run when bit 6 of its BYTE_3 byte is set;
        // an empty or unreadable tag shows nothing.
        private void notifyOfflinePinBlocked() {
            if (!pinBlockedNotified) {     
                boolean flag = false;
                byte[] tag95 = null;
                
                try {
                    String hex95 = ew.emv.getTLV("95");
                    tag95 = BytesUtil.hex2bytes(hex95);
                } catch (RemoteException e1) {
                    LOG.error("EMVEventHandler.notifyOfflinePinBlocked#emv.getTLV('95'): ", e1);
                }
                
                if (tag95 != null && tag95.length != 0) {
                    if (BytesUtil.isSet(tag95[EMVTools.BYTE_3], 6)) { 
                        flag = true;
                    }
                }
                
                if (flag) {
                    mCallbacks.onShowMessage(9, null);
                    pinBlockedNotified = true;
                }
            }
        }

        // Copies card data from the EMV service into the GCR fields and moves the state to
        // GOT_CARD, which builds GCR. It picks the label, the 9F08 value and card type code 03, 05
        // or 06, then fills tracks 1 and 2 for magnetic-stripe flows, or PAN, track 2, name,
        // expiry, country, sequence number and service code for EMV flows. It needs aidParameters
        // from onFinalSelect().
        private void getOutput(int flowType) {
            byte[] ts = cvhex2bytes(aidParameters, "ADDTRMCP");
            // Same code table mask as in onAppSelect(); 9F11 is parsed as decimal, so "01" gives
            // table 1.
            int tcti = (ts[3] & 0x03) << 8 | ts[4] & 0xFF;

            int textti = 0;

            try {
                String tag9f11 = ew.emv.getTLV("9F11");
                if (!tag9f11.isEmpty()) {
                    textti = Integer.parseInt(tag9f11);
                } else {
                    LOG.error("EMVEventHandler.onReadRecord: NULL Tag 9F11");
                }
            } catch (RemoteException e2) {
                LOG.error("EMVEventHandler.onReadRecord: error on tag 9F11", e2);

            }

            String appLabel = null;

            // Code table n supported: 9F12 is decoded as ISO-8859-n; otherwise tag 50 is read as
            // ASCII, and an empty result falls back to DEFLABEL.
            if (textti > 0 && (tcti & (1 << (textti - 1))) != 0) {

                try {
                    appLabel = new String(
                            BytesUtil.hex2bytes(ew.getTLV("9F12")),
                            "ISO-8859-" + textti);
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onReadRecord: error on tag 9F12", e);

                } catch (UnsupportedEncodingException e) {
                    LOG.error("EMVEventHandler.onReadRecord: charset error", e);

                }

            } else {

                try {
                    appLabel = BytesUtil.hex2ascii(ew.emv.getTLV("50"));
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onFinalSelect: error on tag 50", e);

                }

            }

            if (appLabel == null || appLabel.isEmpty()) {
                appLabel = aidParameters.getAsString("DEFLABEL");
            }

            appLabelData.putString(appLabel);

            mCallbacks.onShowMessage(5, appLabel);

            // A read failure and a value not listed in APPVER1 to APPVER3 both give "0000".
            try {
                avn = ew.emv.getTLV("9F08");
            } catch (RemoteException e) {
                avn = "0000";
            }

            String avn1 = aidParameters.getAsString("APPVER1");
            String avn2 = aidParameters.getAsString("APPVER2");
            String avn3 = aidParameters.getAsString("APPVER3");

            if (!avn.equals(avn1) && !avn.equals(avn2) && !avn.equals(avn3)) {
                avn = "0000";
            }

            try {
                if (flowType == UEMVWrapper.FLOW_EMV) {
                    cardTypeData.putString("03");
                } else if (isMagStripe(flowType)) {
                    cardTypeData.putString("05");
                } else if (isCless(flowType)) {
                    cardTypeData.putString("06");
                } else {
                    // Unknown flow: fails before gotCard(), so no GCR success is built.
                    state.error(Pinpad.PP_CTLSSPROBLEMS);
                    return;
                }

                if (isMagStripe(flowType)) {
                    // Track 1 comes from DF45 with its first and last characters dropped, else
                    // from tag 56, in both cases turned from hex into ASCII.
                    String t1 = ew.emv.getTLV("DF45");

                    t1 = BytesUtil.hex2ascii(t1);

                    if (!t1.isEmpty()) {
                        t1 = t1.substring(1, t1.length() - 1);
                    }

                    if (t1.isEmpty()) {
                        String tag56 = ew.emv.getTLV("56");
                        t1 = BytesUtil.hex2ascii(tag56);
                    }

                    if (!t1.isEmpty()) {
                        // pan is taken from the track for online PIN whether or not secure mode is
                        // on.
                        pan = StringUtils.extractPAN(t1, 1);
                        
                        String pan1 = pin.secure(pan, true);

                        if (secure) {
                            if (pan != null) {
                                t1 = t1.replace(pan, pan1);
                            }
                        }

                        try {
                            track1Data.putString(t1);
                        } catch (Exception e) {
                            LOG.error("track1Data.putString(track1) threw ", e);
                        }

                    }

                    // Track 2 sources in order: DF46 (as ASCII, trimmed like DF45), then 57, then
                    // 9F6B. Example from 57: "1234567890123456D25121011234F" becomes
                    // "1234567890123456=25121011234".
                    String t2 = ew.emv.getTLV("DF46");
                    t2 = BytesUtil.hex2ascii(t2);

                    if (!t2.isEmpty()) {
                        t2 = t2.substring(1, t2.length() - 1);
                    }

                    if (t2.isEmpty()) {
                        t2 = ew.emv.getTLV("57");
                    }

                    if (t2.isEmpty()) {
                        t2 = ew.emv.getTLV("9F6B");
                    }

                    if (!t2.isEmpty()) {
                        t2 = t2.replace('D', '=');

                        // track 2 holds at most 37 characters; trailing F padding is dropped
                        if (t2.length() > 37) {
                            t2 = t2.substring(0, 37);
                        }

                        while (t2.endsWith("F")) {
                            t2 = t2.substring(0, t2.length() - 1);
                        }

                        pan = StringUtils.extractPAN(t2, 2);
                        String pan1 = pin.secure(pan, true);

                        if (secure) {
                            if (pan != null) {
                                t2 = t2.replace(pan, pan1);
                            }
                        }


                        try {
                            track2Data.putString(t2);
                        } catch (Exception e) {
                            LOG.error("track2Data.putString(track2) threw ", e);
                        }
                    }

                    // No chip data in this mode; zero strings keep the GCR widths filled.
                    appPANSeqNumberData.putString("00");

                    serviceCodeData.putString("000");
                    expDateData.putString("000000");
                    balanceData.putString("00000000");
                    issuerCountryCodeData.putString("000");
                } else {

                    // EMV flows: track 2 from 57 is cleaned the same way; p holds the secure()
                    // form of the PAN, or empty when 57 is absent.
                    String t2 = ew.emv.getTLV("57");
                    String p;

                    if (!t2.isEmpty()) {
                        t2 = t2.replace('D', '=');

                        if (t2.length() > 37) {
                            t2 = t2.substring(0, 37);
                        }

                        while (t2.endsWith("F")) {
                            t2 = t2.substring(0, t2.length() - 1);
                        }
                        
                        pan = StringUtils.extractPAN(t2, 2);

                        p = pin.secure(pan, true);

                        if (secure) { 
                            if (pan != null) {
                                t2 = t2.replace(pan, p);
                            }
                        }
                    } else {
                        p = "";
                    }

                    // Tag 5A, when present, replaces the PAN taken from track 2; its F padding is
                    // removed, so "123456789012345F" gives "123456789012345".
                    String tag5a = ew.emv.getTLV("5A");

                    if (!tag5a.isEmpty()) {
                        pan = tag5a.replace("F", "");
                        if (secure) {
                            p = pin.secure(pan, true);
                        }
                    }

                    String pan1 = pan;

                    
                    if (secure) {
                        pan1 = p;
                    }

                    // An odd-length PAN gets an F pad before being fed back as 5A:
                    // "123456789012345" becomes "123456789012345F". In secure mode the secure()
                    // form is fed instead.
                    if (pan1 != null && pan1.length() % 2 != 0) {
                        pan1 = pan1 + "F";
                    }

                    ew.feedTag("5A", pan1);

                    if (secure) {
                        panData.putString(p);
                    } else {
                        panData.putString(pan);
                    }
                    
                    try {
                        track2Data.putString(t2);
                    } catch (Exception e) {
                        LOG.error("track2Data.putString(track2) threw ", e);
                    }

                    String holderName = ew.emv.getTLV("5F20");
                    holderName = BytesUtil.hex2ascii(holderName);
                    cardholderNameData.putString(holderName);

                    String expData = ew.emv.getTLV("5F24");

                    // Without 5F24 the expiry is taken from track 2 by
                    // StringUtils.extractExpiration().
                    if (expData.isEmpty()) {
                        expData = StringUtils.extractExpiration(t2);
                    }

                    // Extracting Expiration Date (YYMMDD)
                    expDateData.putString(expData); 

                    String issuerCountryCode = ew.emv.getTLV("5F28");

                    // 3-digit code
                    if (issuerCountryCode.isEmpty()) {
                        issuerCountryCode = "000";
                    } else {
                        // The tag arrives as 4 digits and the first is dropped: "0076" gives
                        // "076".
                        issuerCountryCode = issuerCountryCode.substring(1);
                    }
                    issuerCountryCodeData.putString(issuerCountryCode);

                    String cardSeqNumber = ew.emv.getTLV("5F34");

                    if (cardSeqNumber.isEmpty()) {
                        cardSeqNumber = "00";
                    }

                    appPANSeqNumberData.putString(cardSeqNumber);

                    String serviceCode = ew.emv.getTLV("5F30");
                    if (serviceCode.isEmpty()) {
                        serviceCode = "000";
                    } else {
                        // Same trimming for 5F30: "0201" gives "201".
                        serviceCode = serviceCode.substring(1);
                    }
                    serviceCodeData.putString(serviceCode);

                    balanceData.putString("00000000");
                }

            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onReadRecord: ", e);
                state.error(Pinpad.PP_EXECERR);
            }

            // gotCard() calls on(GOT_CARD) and builds GCR, so it comes after every field is set.
            if (isMagStripe(flowType)) {
                state.gotCard(CardStateMachine.CardType.MAG);
            } else if (isCless(flowType)) {
                state.gotCard(CardStateMachine.CardType.CLESS);
            } else {
                state.gotCard(CardStateMachine.CardType.CHIP);
            }
            
            // Contactless reads flash LED 4 for 120 ms, then all four LEDs go off.
            if (flowType != UEMVWrapper.FLOW_EMV) {
                try {
                    led.turnOn(4);
                    Thread.sleep(120);
                    led.turnOff(1);
                    led.turnOff(2);
                    led.turnOff(3);
                    led.turnOff(4);
                } catch (RemoteException e) {
                    LOG.error("onEndProcess#CLESS leds");
                } catch (InterruptedException e) {
                    LOG.error("onEndProcess#CLESS leds");
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Fills the GOC fields and moves to WENT_ON_CHIP, which builds GOC. AC types 0, 1 and 2
        // give transaction status "1", "0" and "2"; others fail the transaction. Used tries are
        // capped at 9 (12 gives 9), and PIN-blocked is "1" only when triesLeft is 0. Requested
        // tags come back as hex text and the size field counts bytes, so 20 hex characters give
        // 10.
        private void chipOutput(TransData data, CardStateMachine.TransType type) {
            mCallbacks.onShowMessage(1, null);

            switch (data.getACType()) {
                case 0:
                    transactionStatusData.putString("1");
                    break;
                case 1:
                    transactionStatusData.putString("0");
                    break;
                case 2:
                    transactionStatusData.putString("2");
                    break;
                default:
                    LOG.error("EMVEventHandler.onOnlineProcess: invalid CID (AAR)");
                    if (cardType == 1) {
                        state.error(Pinpad.PP_CARDPROBLEMS);
                    } else {
                        state.error(Pinpad.PP_CTLSSPROBLEMS);
                    }
                    break;
            }
            
            pinTryNumberData.putInt(tryCount <= 9 ? tryCount : 9);
            
            if (triesLeft == 0){
                isPinBlockedData.putString("1");
            } else {
                isPinBlockedData.putString("0");
            }

            String tagList = ew.processTags(tags, data);

            if (tagList != null && !tagList.isEmpty()) {
                gocOutTagsSizeData.putInt(tagList.length() / 2);
                gocOutTagsField.build().getData().putBytes(tagList.getBytes());
            } else {
                gocOutTagsSizeData.putInt(0);
            }

            state.wentOnChip(type);
        }

        // Sets the FNC decision from the card's final AC type and finish()'s values, adds the
        // requested tags and the issuer script result, then success() builds FNC. Example:
        // finish() with "0" and "00" sets authorizeFlag 1; AC type 2 then gives "0", AC type 0
        // gives "1", AC type 1 always gives "0".
        private void finishOutput(TransData data) {
            mCallbacks.onShowMessage(1, null);

            LOG.info("finishOutput: getACType() = " + data.getACType() +
                    "; authorizeFlag = " + authorizeFlag +
                    "; onlineStatus = " + onlineStatus);

            switch (data.getACType()) {
                case 0:
                    if (onlineStatus == 1 || authorizeFlag == 1) {
                        finalDecisionData.putString("1");
                    } else {
                        finalDecisionData.putString("2");
                    }
                    break;
                case 1:
                    finalDecisionData.putString("0");
                    break;
                case 2:
                    if (authorizeFlag == 1) {
                        finalDecisionData.putString("0");
                    } else {
                        finalDecisionData.putString("2");
                    }
                    break;
                default:
                    LOG.error("EMVEventHandler.onEndProcess: invalid AC (AAR)");
                    if (cardType == 1) {
                        state.error(Pinpad.PP_CARDPROBLEMS);
                    } else {
                        state.error(Pinpad.PP_CTLSSPROBLEMS);
                    }
                    break;
            }
            
            LOG.info("finishOutput: finalDecisionData = " + finalDecisionData.getInt());

            String tagList = ew.processTags(tags, data);

            if (tagList != null && !tagList.isEmpty()) {
                fncOutTagsSizeData.putInt(tagList.length() / 2);
                fncOutTagsField.build().getData().putBytes(tagList.getBytes());
            } else {
                fncOutTagsSizeData.putInt(0);
            }

            byte[] scriptResult = data.getScriptResult();

            ew.feedTag("CB", BytesUtil.bytes2HexString(scriptResult));

            // The script result is also fed under CB; its size field counts bytes while the field
            // holds hex text, so 5 bytes give size 5 and 10 characters.
            if (scriptResult == null || scriptResult.length == 0) {
                issuerScriptSizeData.putInt(0);
            } else {
                issuerScriptSizeData.putInt(scriptResult.length);
                fncOutIssuerScriptField.build().getData()
                        .putBytes(BytesUtil.bytes2HexString(scriptResult).getBytes());
            }

            state.success();
        }
    };

    /**
     * Thread started by get(): waits on get, then prepares and filters the tables for the request
     * and starts the EMV service with emvEventHandler. Its fields hold the request's values from
     * get() time.
     */
    private class GetCardResumer extends Thread {
        private final Integer type;
        private final Map<Integer, HashSet<Integer>> filter;
        private final String acquirerId;

        public GetCardResumer(String acquirerId, Integer type, Map<Integer, HashSet<Integer>> filter) {
            this.type = type;
            this.filter = filter;
            this.acquirerId = acquirerId;
        }

        @Override
        public void run() {
            LOG.debug("GetCardResumer.run");
            try {
                // Waits up to TIMEOUT seconds for get() or resume(); a timeout or an abort ends
                // the thread without starting the EMV service.
                if (get.tryAcquire(TIMEOUT, TimeUnit.SECONDS)) {
                    if (state.getState() == CardStateMachine.CardStatus.ABORT) {
                        return;
                    }
                } else {
                    return;
                }

                table.prepare(acquirerId);

                // leave only relevant aids
                table.filterApplicationIdentifiers(this.type, this.filter);

                // Contactless stays on only if requested, no card is already in the contact
                // reader, and the tables allow it for the amount.
                if (isClessEnabled) {
                    isClessEnabled = !ic.isCardIn() ? table.canEnableCless(amount()) : false;
                }

                LOG.debug("isClessEnabled = {}", isClessEnabled);

                params = new Bundle();
                params.putBoolean("supportMagCard", true);
                params.putBoolean("supportICCard", true);
                params.putBoolean("supportRFCard", isClessEnabled);
                params.putBoolean("trackCheckEnabled", false);
                params.putBoolean("lrcCheckEnabled", false);

                params.putBoolean("ctrlFlagEnabled", true);

                // From here the EMV service's callbacks go to emvEventHandler.
                ew.startEMV(emvEventHandler);
            } catch (RemoteException e) {
                LOG.error("get: ", e);
            } catch (InterruptedException e) {
                LOG.error("get: ", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * One-way switch; it takes effect at the next prepare(), that is, the next get().
     */
    void enableSecure() {
        this.secure = true;
    }

}
