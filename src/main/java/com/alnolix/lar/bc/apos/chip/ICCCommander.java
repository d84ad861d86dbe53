package com.alnolix.lar.bc.apos.chip;

import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements {@link ChipCommander} for ICC smart cards.
 */
class ICCCommander extends ChipCommander {
  private final static Logger LOG = LoggerFactory.getLogger("ICCCommander");

  private static ICCCommander instance;
  /**
   * Bound once, when the singleton is first built; every later call goes through this same reader.
   */
  private UICCpuReader ic = DeviceHelper.me().getICReader();

  /**
   * Provides a {@link ChipCommander} to discuss with ICC.
   *
   * @return ICC commander.
   */
  static ChipCommander getInstance() {
    // Lazy creation with no synchronization, so two threads calling here for the first time can
    // each build an instance.
    if (instance == null) {
      instance = new ICCCommander();
    }

    return instance;
  }

  @Override
  public byte[] powerOn() {
    BytesValue atr = new BytesValue();
    IntValue protocol = new IntValue();

    try {
      // Each step overwrites status, so after a successful powerUp only its result is kept and the
      // initModule result is lost.
      status = ic.initModule(/* Voltage.ICCpuCard.VOL_DEFAULT */ 2, /* PowerMode.DEFAULT */ 1);
      LOG.trace("powerOn#ic.initModule(Voltage.ICCpuCard.VOL_DEFAULT, PowerMode.DEFAULT) = {}", Integer.toHexString(status));

      status = ic.powerUp(atr, protocol);
      LOG.trace("powerOn#ic.powerUp(atr, protocol) = {}", Integer.toHexString(status));
      LOG.trace("powerOn#protocol = {}", Integer.toHexString(protocol.getData()));
    } catch (RemoteException e) {
      LOG.error("powerOn ", e);
      // A failed remote call is a failure, as in build().
      status = -1;
    }

    // On failure this returns whatever the BytesValue holds without powerUp having filled it, so
    // callers must check status.
    return atr.getData();
  }

  @Override
  public void powerOff() {
    try {
      status = 0;
      int f = ic.powerDown();
      LOG.trace("powerOff#ic.powerDown = {}", Integer.toHexString(f));
    } catch (RemoteException e) {
      LOG.error("powerOff#ic.powerDown()", e);
    }
  }

  @Override
  public byte[] command(final byte[] command) {
    ApduResponse apduResp;

    try {
      status = 0;
      apduResp = ic.exchangeApdu(command);
    } catch (RemoteException e) {
      LOG.error("command#ic.exchangeApdu(command)", e);
      // A null response goes to build, which must handle it as the failed-exchange case.
      apduResp = null;
    }

    return build(apduResp);
  }

  @Override
  public void stop() {
  }

}
