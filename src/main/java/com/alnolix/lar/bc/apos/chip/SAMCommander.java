/*
 * Drives a PSAM through the device's PSAM reader and keeps one commander per slot for up to eight
 * slots. powerOn initialises and powers up the module and returns the ATR. command exchanges APDUs
 * and powerOff powers the module down. Each step records its outcome in the inherited status
 * field.
 */
package com.alnolix.lar.bc.apos.chip;

import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.icreader.UPSamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements {@link ChipCommander} for SAM.
 */
class SAMCommander extends ChipCommander {
  private final static Logger LOG = LoggerFactory.getLogger("SAMCommander");

  /**
   * Indexed by target, so targets run from 0 to 7. Any other value makes getInstance throw
   * ArrayIndexOutOfBoundsException, because the array access sits outside the try.
   */
  private static SAMCommander[] instances = new SAMCommander[8];
  private UPSamReader sam;

  private SAMCommander(final int target) {
    sam = DeviceHelper.me().getPSamReader(target);
  }

  static ChipCommander getInstance(final int target) {
    if (instances[target] == null) {
      try {
        instances[target] = new SAMCommander(target);
      } catch (Exception e) {
        LOG.error("getInstance(target = [{}]) {}", target, e);
      }
    }

    return instances[target];
  }

  @Override
  public byte[] powerOn() {
    BytesValue atr = new BytesValue();
    IntValue protocol = new IntValue();

    try {
      // Same voltage and power mode as the contact ICC reader.
      status = sam.initModule(/* Voltage.ICCpuCard.VOL_DEFAULT */ 2, /* PowerMode.DEFAULT */ 1);
      LOG.trace("powerOn#sam.initModule(Voltage.ICCpuCard.VOL_DEFAULT, PowerMode.DEFAULT) = {}", Integer.toHexString(status));

      // powerUp fills atr and protocol. Its status overwrites the one from initModule, so the init
      // result shows only in the trace log.
      status = sam.powerUp(atr, protocol);
      LOG.trace("powerOn#sam.powerUp(atr, protocol) = {}", Integer.toHexString(status));
      LOG.trace("powerOn#protocol = {}", Integer.toHexString(protocol.getData()));

    } catch (RemoteException e) {
      LOG.error("powerOn ", e);
      status = -1;
    }
    // After a RemoteException the ATR holder was never filled by powerUp, so callers must check
    // status.
    return atr.getData();
  }

  @Override
  public void powerOff() {
    try {
      status = 0;
      int f = sam.powerDown();
      LOG.trace("powerOff#sam.powerDown = {}", Integer.toHexString(f));
    } catch (RemoteException e) {
      LOG.error("powerOff#sam.powerDown()", e);
    }
  }

  @Override
  public byte[] command(final byte[] command) {
    ApduResponse apduResp;

    try {
      status = 0;
      apduResp = sam.exchangeApdu(command);
    } catch (RemoteException e) {
      LOG.error("command#sam.exchangeApdu(command)", e);
      apduResp = null;
    }

    return build(apduResp);
  }

  @Override
  public void stop() {
  }

}
