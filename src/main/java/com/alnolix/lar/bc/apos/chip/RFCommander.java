/*
 * Drives a contactless card through the device's RF reader. powerOn starts a card search and
 * blocks until the reader's callback has either activated a card or reported a failure. command
 * exchanges APDUs, powerOff halts the card and stop ends a pending search. Each step records its
 * outcome in the inherited status field.
 */
package com.alnolix.lar.bc.apos.chip;

import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.rfreader.OnPassListener;
import com.usdk.apiservice.aidl.rfreader.URFReader;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements {@link ChipCommander} for RF cards.
 */
class RFCommander extends ChipCommander {
  private final static Logger LOG = LoggerFactory.getLogger("RFCommander");

  private static RFCommander instance;
  private URFReader rf = DeviceHelper.me().getRFReader();

  /**
   * Provides a {@link ChipCommander} to discuss with RF cards.
   *
   * @return RF commander.
   */
  static ChipCommander getInstance() {
    if (instance == null) {
      instance = new RFCommander();
    }

    return instance;
  }

  @Override
  public byte[] powerOn() {
    final BytesValue output = new BytesValue();

    try {
      status = 0;

      // With zero permits, acquire below blocks until one of the two callbacks releases.
      // onCardPass releases in its finally block and onFail releases after storing the error.
      final Semaphore wait = new Semaphore(0 /* initially 0 permits */);

      rf.searchCard(new OnPassListener.Stub() {
        @Override
        public void onCardPass(int cardType) throws RemoteException {
          LOG.trace("onCardPass(type = [{}])", Integer.toHexString(cardType));

          try {
            // activate fills output with the card's reply, which powerOn returns once the wait
            // ends.
            status = rf.activate(cardType, output);
            LOG.trace("powerOn#rf.activate = {}", Integer.toHexString(status));
          } catch (RemoteException e) {
            LOG.error("powerOn#rf.activate(type, output) ", e);
            status = -1;
          } finally {
            wait.release();
          }
        }

        @Override
        public void onFail(int error) throws RemoteException {
          // The reader's error code becomes the status, and output stays unfilled.
          status = error;
          wait.release();
        }
      });
      wait.acquire();
    } catch (RemoteException e) {
      LOG.error("powerOn#rf.searchCard(new OnPassListener.Stub() {...} ", e);
      status = -1;
    } catch (InterruptedException e) {
      LOG.error("powerOn#wait.acquire ", e);
      // An interrupted wait sets status to 100 and restores the thread's interrupt flag, so code
      // further up can still see it.
      status = 100;
      Thread.currentThread().interrupt();

    }

    // This is returned whatever the outcome, so callers must check status first.
    return output.getData();
  }

  @Override
  public void powerOff() {
    try {
      status = 0;
      rf.halt();
    } catch (RemoteException e) {
      LOG.error("powerOff#rf.halt()", e);
    }
  }

  @Override
  public byte[] command(final byte[] command) {
    ApduResponse apduResp;

    try {
      status = 0;
      apduResp = rf.exchangeApdu(command);
    } catch (RemoteException e) {
      LOG.error("command#rf.exchangeApdu(command) ", e);
      // A failed exchange passes null to the inherited build.
      apduResp = null;
    }

    return build(apduResp);
  }

  @Override
  public void stop() {
    try {
      // Cancels a search started by powerOn.
      rf.stopSearch();
    } catch (RemoteException e) {
      LOG.error("stop#rf.stopSearch() ", e);
    }
  }
}
