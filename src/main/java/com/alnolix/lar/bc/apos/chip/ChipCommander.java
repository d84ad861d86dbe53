package com.alnolix.lar.bc.apos.chip;

import com.usdk.apiservice.aidl.data.ApduResponse;

/**
 * Talks APDUs to one chip: the inserted card, a SAM or a contactless card.
 */
public abstract class ChipCommander {
  /** Status of the last operation; 0 is success. */
  protected int status;

  /**
   * Picks the commander of a slot.
   *
   * @param slot 0 the chip card, 1 to 8 SAM 0 to 7, 9 the contactless card
   * @return the commander, or null for another slot
   */
  public static ChipCommander forSlot(int slot) {
    if (slot == 0) {
      return ICCCommander.getInstance();
    }
    if (slot >= 1 && slot <= 8) {
      return SAMCommander.getInstance(slot - 1);
    }
    // Slot 9 is the contactless card; any other number, negative or above 9, gives null, so
    // callers must check before use.
    return slot == 9 ? RFCommander.getInstance() : null;
  }

  public int getStatus() {
    return status;
  }

  /** @return the ATR */
  public abstract byte[] powerOn();

  public abstract void powerOff();

  /** @return the response data followed by SW1 SW2 */
  public abstract byte[] command(byte[] command);

  /** Ends a wait for the card. */
  public abstract void stop();

  /**
   * @return the response data with SW1 SW2, or null when the exchange failed (status set)
   */
  protected byte[] build(ApduResponse response) {
    if (response == null) {
      status = -1;
      return null;
    }
    // A nonzero APDU return code is kept as the status and any data or status words in the
    // response are dropped.
    status = response.getAPDURet();
    if (status != 0) {
      return null;
    }
    // A null data field counts as no data, so a reply of status words only still gives a 2-byte
    // array.
    byte[] data = response.getData() == null ? new byte[0] : response.getData();
    byte[] out = new byte[data.length + 2];
    System.arraycopy(data, 0, out, 0, data.length);
    out[data.length] = response.getSW1();
    out[data.length + 1] = response.getSW2();
    return out;
  }
}
