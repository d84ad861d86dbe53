/*
 * Waits for a single card event from the device's magnetic, chip and contactless readers and
 * reports it to one handler as a CKE PinpadOutput. check() decodes a four-digit flag string,
 * starts the requested reader searches, and may also start a chip-removal polling thread or a
 * contactless timeout thread; it then returns at once. Later, reader listener callbacks, the
 * polling thread or the timeout thread call the event methods. Each event method ends in
 * protect(), which stops every search, delivers the output and resets the handler to NOTHING, so
 * the first event to get there wins. A ReentrantLock serialises check(), the callbacks, the
 * removal thread and protect(); because it is reentrant, listeners that already hold it can call
 * protect() without blocking themselves.
 */
package com.alnolix.lar.bc.apos;

import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.bc.common.protection.PinpadOutputHandlerProtectorProxy;
import com.alnolix.lar.larlib.StringUtils;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.icreader.OnInsertListener;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.magreader.OnSwipeListener;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.rfreader.OnPassListener;
import com.usdk.apiservice.aidl.rfreader.URFReader;

import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class APOSEventController implements Abortable {
    private static final Logger LOG = LoggerFactory.getLogger("APOSEventController");

    /**
     * The contactless timeout thread sleeps TIMEOUT*1000 ms, which is 120 s; the same value is
     * also passed to the magnetic search.
     */
    private static final int TIMEOUT = 120;
    private final PinpadCallbacks   mCallbacks;

    static final int MAGNETIC_DATA_INVALID = 0x01;
    static final int CONTACTLESS_MULTI_CARD = 4;

    /**
     * Set only by enableSecure(). When true, PANs in swiped tracks are replaced through
     * pin.secure(), the track 2 field widens from 37 to 40 characters, and track 3 is written as a
     * fixed field.
     */
    private boolean        secure = false;
    private UICCpuReader ic = DeviceHelper.me().getICReader();
    private URFReader    rf = DeviceHelper.me().getRFReader();
    private UMagReader   ms = DeviceHelper.me().getMagCardReader();
    /**
     * NOTHING means no result is pending. protect() restores it after each delivery, and abort()
     * compares against it to report whether a request was still open.
     */
    private PinpadOutputHandler    handler = PinpadOutputHandlerProtectorProxy.NOTHING;
    private ReentrantLock lock = new ReentrantLock();
    private Thread timeout;
    /**
     * A new ICCardRemovalThread is created for each use, because a Thread object can be started
     * only once.
     */
    private ICCardRemovalThread removal;
    private final APOSPinpadController  pin;


    APOSEventController( APOSPinpadController apos, PinpadCallbacks callbacks ) {
        mCallbacks = callbacks;
        pin = apos;
    }

    /**
     * Parameters are four one-digit flags: keys, magnetic, chip, contactless. For example, "0110"
     * starts the magnetic search and the chip insertion search, and leaves contactless off. An
     * empty string or text the Format cannot parse returns PP_INVPARM before any reader is
     * touched.
     */
    int check(String parameters, PinpadOutputHandler aHandler) {
        try {
            lock.lock();
            if (parameters.isEmpty()) {
                LOG.error("No parameters for check");
                return Pinpad.PP_INVPARM;
            }
            // The handler is installed before any search starts, so that every event reaching
            // protect() goes to this request.
            handler = aHandler;
            final DataNumber keys = DataNumber.N(1);
            final DataNumber magStripe = DataNumber.N(1);
            final DataNumber icc = DataNumber.N(1);
            final DataNumber rfFlags = DataNumber.N(1);
            final Format format = new Format(
                    FixedField.field(keys, '0'),
                    FixedField.field(magStripe, '0'),
                    FixedField.field(icc, '0'),
                    FixedField.field('0', rfFlags)
            );
            try {
                format.feed(parameters);
            } catch (Exception e) {
                LOG.error("Invalid parameters ({}) for check, threw {}", parameters, e);
                return Pinpad.PP_INVPARM;
            }

            // For example, "1000" asks for keys only. Nothing on this device serves that request,
            // so it is refused with PP_INVMODEL.
            if ( 1 == keys.getInt() && 0 == magStripe.getInt() && 0 == icc.getInt() && 0 == rfFlags.getInt() ){
                LOG.error("Tried to check for 'keys' only on APOS, therefore, PP_INVMODEL");
                return Pinpad.PP_INVMODEL;
            }

            if ( 1 == magStripe.getInt() ) {
                try {
                    LOG.trace("MagStripe enabled");
                    // The magnetic reader is configured before searchCard(). A RemoteException at
                    // any step returns PP_EXECERR, and searches already started by this call are
                    // left running.
                    ms.setTrackType(1);
                    ms.enableTrack(7);
                    ms.retainControlChar(true);
                    ms.setLRCCheckEnabled(false);
                    ms.setTrackStatesChecked(false);
                    ms.searchCard(TIMEOUT , msListener);
                } catch (RemoteException e) {
                    LOG.error("ms.searchCard({}, {}): {}", TIMEOUT , rfListener, e);
                    return Pinpad.PP_EXECERR;
                }
            }
            // A chip flag of 1 waits for insertion through icListener, and 2 polls for removal.
            // Any other non-zero value starts nothing for the chip reader.
            if (0 != icc.getInt() ) {
                if ( 1 == icc.getInt() ) {
                    try {
                        LOG.trace("ICC enabled");
                        ic.searchCard(icListener);
                    } catch (RemoteException e) {
                        LOG.error("ic.searchCard({}): {}", rfListener, e);
                        return Pinpad.PP_EXECERR;
                    }
                } else if ( 2 == icc.getInt() ) {
                    LOG.trace("ICC removal enabled");
                    removal = new ICCardRemovalThread();
                    removal.startEvent();
                }
            }
            if (1 == rfFlags.getInt()) {
                try {
                    LOG.trace("RF enabled");
                    // The timeout thread is started before the contactless search. After 120 s it
                    // reports timeout(), unless stop() interrupts it first. If searchCard throws,
                    // the thread is interrupted here so that no late timeout is reported.
                    timeout = new Thread(
                            new Runnable() {
                                public void run() {
                                    try {
                                        Thread.sleep(TIMEOUT*1000);
                                        timeout();
                                    } catch (InterruptedException e) {
                                        LOG.debug("timeout interrupted ", e);
                                    }
                                }
                            }
                    );
                    timeout.start();
                    rf.searchCard(rfListener);
                } catch (RemoteException e) {
                    LOG.error("rf.searchCard({}): {}", rfListener, e);
                    timeout.interrupt();
                    return Pinpad.PP_EXECERR;
                }
            }
            // PP_OK only means the searches were started. The card event itself arrives later
            // through the handler.
            return Pinpad.PP_OK;
        } finally {
            lock.unlock();
        }
    }

    /**
     * A null message is shown with PP_TIMEOUT, and any other message with PP_OK. If no card is
     * present, RMC/PP_OK goes straight to aHandler. Otherwise the handler is wrapped so that the
     * later removed() output becomes RMC/PP_OK, the card is powered down, and polling begins. On a
     * RemoteException, aHandler gets RMC/PP_INTERR and the method returns PP_EXECERR.
     */
    int remove(String message, PinpadOutputHandler aHandler) {
        try {
            if ( null == message ) mCallbacks.onShowMessage(Pinpad.PP_TIMEOUT, null);
            else mCallbacks.onShowMessage(Pinpad.PP_OK, message);
            if ( false == ic.isCardIn() ) aHandler.onPinpadResult(new PinpadOutput(PinpadOutput.RMC, Pinpad.PP_OK));
            else {
                handler = new PinpadOutputHandler() {
                    @Override
                    public void onPinpadResult(PinpadOutput output) {
                        aHandler.onPinpadResult(new PinpadOutput(PinpadOutput.RMC, Pinpad.PP_OK));
                    }
                };
                ic.powerDown();
                removal = new ICCardRemovalThread();
                removal.startEvent();
            }
            return Pinpad.PP_OK;
        } catch (RemoteException e) {
            LOG.error("remove\n", e);
            aHandler.onPinpadResult(new PinpadOutput(PinpadOutput.RMC, Pinpad.PP_INTERR));
            return Pinpad.PP_EXECERR;
        }
    }

    void enableSecure() {
        secure = true;
    }

    @Override
    public boolean abort() {
        // The pending state is read before stop() runs. The method returns true only if a result
        // had not yet been delivered.
        boolean status = (handler != PinpadOutputHandlerProtectorProxy.NOTHING);
        stop();
        return status;
    }

    /**
     * Polls isCardIn() every 100 ms. The stop flag is checked only after each sleep, so a stopped
     * thread can take up to 100 ms to exit, and it reports nothing when it does. When the card is
     * gone, removed() is reported under the lock.
     */
    private class ICCardRemovalThread extends Thread {
        private volatile boolean stop = false;
        public void run() {
            try {
                while( true == ic.isCardIn() ) {
                    Thread.sleep(100);
                    if ( stop ) return;
                }
                try {
                    lock.lock();
                    LOG.trace("removed");
                    removed();
                } finally {
                    lock.unlock();
                }
            } catch (RemoteException e) {
                LOG.error("removal\n", e);
            } catch ( InterruptedException  e ) {
                LOG.error( "removal\n", e);
                Thread.currentThread().interrupt();
            }
        }

        void startEvent() {
            stop = false;
            start();
        }

        void stopSearch() {
            stop = true;
        }
    }

    /**
     * Each reader is stopped in its own try block, so a RemoteException from one does not keep the
     * others searching. The timeout thread is interrupted and the removal thread is flagged to
     * stop.
     */
    private void stop() {
        try {
            ms.stopSearch();
        } catch (RemoteException e) {
            LOG.error("stop:", e);
        }
        try {
            ms.setTrackType(0);
        } catch (RemoteException e) {
            LOG.error("ms.setTrackType(TrackType.BANK_CARD) ", e);
        }
        try {
            ic.stopSearch();
        } catch (RemoteException e) {
            LOG.error("stop:", e);
        }
        try {
            rf.stopSearch();
            rf.halt();
        } catch (RemoteException e) {
            LOG.error("stop:", e);
        }
        if ( null != timeout ) timeout.interrupt();
        if ( null != removal ) removal.stopSearch();
    }

    /**
     * Output is the digit 1 followed by the three tracks, whose capacities are 76, 37 (or 40 in
     * secure mode) and 104. A track that fails to store is logged and left as its field holds it,
     * so the result is still sent with PP_OK.
     */
    private void swiped(String track1, String track2, String track3) {
        final DataNumber card = DataNumber.N(1).putInt(1);
        final DataString trk1 = DataAlphaNumeric.A(76);
        final DataString trk2 = DataAlphaNumeric.A(secure?40:37);
        final DataString trk3 = DataAlphaNumeric.A(104);
        try {
            trk1.putString(track1);
        } catch (Exception e) {
            LOG.error("track1.putString(trk1) threw ", e);
        }
        try {
            trk2.putString(track2);
        } catch (Exception e) {
            LOG.error("track2.putString(trk2) threw ", e);
        }
        try {
            trk3.putString(track3);
        } catch (Exception e) {
            LOG.error("track3.putString(trk3) threw ", e);
        }

        final Format format = new Format(
                FixedField.field(card),
                SizedField.fieldWithSize(trk1,' '),
                SizedField.fieldWithSize(trk2, ' '),
                secure?FixedField.field(trk3, ' '):SizedField.fieldWithSize(trk3, ' ')
        );
        protect(new PinpadOutput(PinpadOutput.CKE, format.toString(), Pinpad.PP_OK));
    }

    /**
     * The event methods encode event and detail digits as follows: 2/0 is chip removal, 2/1 is
     * chip insertion, 3/0 is contactless timeout and 3/1 is a contactless card pass.
     */
    private void removed() {
        final DataNumber event = DataNumber.N(1).putInt(2);
        final DataNumber detail = DataNumber.N(1).putInt(0);
        final Format format = new Format(FixedField.field(event),FixedField.field(detail));
        protect(new PinpadOutput(PinpadOutput.CKE, format.toString(), Pinpad.PP_OK));
    }

    private void inserted() {
        final DataNumber event = DataNumber.N(1).putInt(2);
        final DataNumber detail = DataNumber.N(1).putInt(1);
        final Format format = new Format(FixedField.field(event),FixedField.field(detail));
        protect(new PinpadOutput(PinpadOutput.CKE, format.toString(), Pinpad.PP_OK));
    }

    private void timeout() {
        final DataNumber event = DataNumber.N(1).putInt(3);
        final DataNumber detail = DataNumber.N(1).putInt(0);
        final Format format = new Format(FixedField.field(event),FixedField.field(detail));
        protect(new PinpadOutput(PinpadOutput.CKE, format.toString(), Pinpad.PP_OK));
    }

    private void passed() {
        final DataNumber event = DataNumber.N(1).putInt(3);
        final DataNumber detail = DataNumber.N(1).putInt(1);
        final Format format = new Format(FixedField.field(event),FixedField.field(detail));
        protect(new PinpadOutput(PinpadOutput.CKE, format.toString(), Pinpad.PP_OK));
    }

    private void error() {
        error(Pinpad.PP_INTERR);
    }

    /**
     * Failures carry only a result code in the CKE output; the output text is empty.
     */
    private void error(int error) {
        protect(new PinpadOutput(PinpadOutput.CKE, error));
    }

    /**
     * All searches are stopped before the handler runs, so no second reader reports for the same
     * request. Resetting to NOTHING afterwards turns any later callback into a no-op delivery.
     */
    private void protect(PinpadOutput output) {
        try {
            lock.lock();
            stop();
            handler.onPinpadResult(output);
            handler = PinpadOutputHandlerProtectorProxy.NOTHING;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Any chip insertion failure is reported as PP_INTERR.
     */
    private OnInsertListener icListener = new OnInsertListener.Stub() {

        @Override
        public void onFail(int code) {
            try {
                lock.lock();
                LOG.error("icListener.onFail({})", code);
                error();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onCardInsert() {
            try {
                lock.lock();
                LOG.trace("inserted");
                inserted();
            } finally {
                lock.unlock();
            }
        }
    };

    private OnPassListener rfListener = new OnPassListener.Stub() {

        @Override
        public void onFail(int code) {
            try {
                lock.lock();
                LOG.error("rfListener.onFail({})", code);
                // Failure code 164 is reported as PP_CTLSSMULTIPLE, and every other code as
                // PP_INTERR.
                if ( code == 164 ) error(Pinpad.PP_CTLSSMULTIPLE);
                else error();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onCardPass(int apdu) {
            try {
                lock.lock();
                LOG.trace("passed({})",apdu);
                passed();
            } finally {
                lock.unlock();
            }
        }
    };

    private OnSwipeListener msListener = new OnSwipeListener.Stub() {

        // A magnetic timeout does not end the request. The search restarts with this same
        // listener, so waiting for a swipe continues until another event or stop(). If the restart
        // fails, the request ends with PP_EXECERR.
        @Override
        public void onTimeout() {
            try {
                lock.lock();
                LOG.trace("timing out ms");
                try {
                    ms.searchCard(TIMEOUT , this);
                } catch (RemoteException e) {
                    LOG.error("ms.searchCard({}, {}): {}", TIMEOUT , this, e);
                    error(Pinpad.PP_EXECERR);
                }
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onSuccess(Bundle trk) {
            try {
                lock.lock();
                LOG.trace( "swiped" );
                String trk1 = trk.getString("TRACK1");
                String trk2 = trk.getString("TRACK2");
                String trk3 = trk.getString("TRACK3");
                // In secure mode each track's PAN is extracted and replaced with pin.secure(pan,
                // true). A null track, or a track with no PAN found, passes through unchanged.
                if ( secure ) {
                    String pan = StringUtils.extractPAN(trk1,1);
                    if ( null != pan && null != trk1 ) {
                        trk1 = trk1.replace(pan, pin.secure(pan, true));
                    }
                    pan = StringUtils.extractPAN(trk2,2);
                    if ( null != pan && null != trk2) trk2 = trk2.replace(pan, pin.secure(pan,true));
                    pan = StringUtils.extractPAN(trk3,3);
                    if ( null != pan && null != trk3 ) {
                        trk3 = trk3.replace(pan, pin.secure(pan, true));
                    }
                }
                swiped( trk1, trk2, trk3 );
            } finally {
                lock.unlock();
            }
        }

        // Magnetic read errors end the request with PP_MCDATAERR, whatever the error code.
        @Override
        public void onError(int code) {
            try {
                lock.lock();
                LOG.error("msListener.onError({})", code);
                error(Pinpad.PP_MCDATAERR);
            } finally {
                lock.unlock();
            }
        }
    };
}
