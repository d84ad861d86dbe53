package com.alnolix.lar.bc.apos.emv;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.common.emv.EMVTools;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.TLVData;
import com.alnolix.lar.larlib.TLVDataList;
import com.usdk.apiservice.aidl.emv.EMVEventHandler;
import com.usdk.apiservice.aidl.emv.RecoverCert;
import com.usdk.apiservice.aidl.emv.TransData;
import com.usdk.apiservice.aidl.emv.UEMV;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper of the {@code Uemv} component; provides flow types and helper functions.
 */
public class UEMVWrapper {
  private final static Logger LOG = LoggerFactory.getLogger("UEMVWrapper");

  /** EMV M Chip flow. */
  public static final int FLOW_EMV_M_CHIP = 0x31;
  /** M Stripe flow. */
  public static final int FLOW_MS_M_STRIPE = 0x32;
  /** EMV contact flow. */
  public static final int FLOW_EMV = 0x01;
  /** EMV qVSDC flow. */
  public static final int FLOW_EMV_QVSDC = 0x21;
  /** Mag strip flow with MSD data only. */
  public static final int FLOW_MS_MSD = 0x13;
  /** Magstripe flow with legacy fallback support. */
  public static final int FLOW_MS_MSD_LEGACY = 0x14;
  /** Magstripe flow using ExpPay Card. */
  public static final int FLOW_MS_EXPPAY_CARD = 0x41;
  /** DPAS magstripe flow.
   * <b>Note:</b> the value depends on the framework build of the device. */
  public static int FLOW_MS_DPAS;
  /** EMV flow using ExpPay Card. */
  public static final int FLOW_EMV_EXPPAY_CARD = 0x42;
  /** DPAS EMV flow.
   * <b>Note:</b> the value depends on the framework build of the device. */
  public static int FLOW_EMV_DPAS;
  /** Magstripe flow using ExpPay Mobile. */
  public static final int FLOW_MS_EXPPAY_MOBILE = 0x43;
  /** EMV flow using ExpPay Mobile. */
  public static final int FLOW_EMV_EXPPAY_MOBILE = 0x44;

  static {
    // Flow codes for DPAS swap depending on the framework build, so they are set once at class
    // load.
    final String fb = DeviceHelper.me().build();
    // Compared part by part as numbers, so "4.10.0" is newer than "4.6.60".
    if (compareVersions(fb, "4.6.60") < 0) {
      FLOW_EMV_DPAS = 0x51;
      FLOW_MS_DPAS = 0x52;
    } else {
      FLOW_EMV_DPAS = 0x52;
      FLOW_MS_DPAS = 0x51;
    }
  }

  /** Compares the numbers of two versions in turn; a missing number counts as 0. */
  private static int compareVersions(String a, String b) {
    final String[] x = a.replaceFirst("^\\D+", "").split("\\D+");
    final String[] y = b.split("\\D+");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      final long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
      final long q = i < y.length ? Long.parseLong(y[i]) : 0;
      if (p != q) {
        return Long.compare(p, q);
      }
    }
    return 0;
  }

  /** The EMV component from the Framework. */
  public final UEMV emv;

  /**
   * Holds tag values that the library does not report. It is kept per wrapper instance and is
   * never cleared here.
   */
  private final Map<String, String> cache = new HashMap<>();

  public UEMVWrapper() {
    emv = DeviceHelper.me().getEMV();
  }

  public void startEMV(final EMVEventHandler emvHandler) {
    try {
      emv.startEMV(new Bundle(), emvHandler);
    } catch (RemoteException e) {
      LOG.error("startEMV: ", e);
    }
  }

  /**
   * Submit contactless applications to the EMV library.
   *
   * @param assets list of applications.
   */
  public void submitCless(final List<ContentValues> assets) {
    LOG.debug("Submitting Cless AIDs");

    for (ContentValues asset : assets) {
      LOG.trace("aid: {}", asset);

      final String aid = asset.getAsString("AID");
      final String terminalCaps = asset.getAsString("CTLSMODE");

      try {
        // A missing CTLSMODE is skipped as any other unknown mode.
        switch (terminalCaps == null ? "" : terminalCaps) {
          case "1":
          case "2":
            emv.manageAIDEx(/* UEMV.ACTION_ADD_APP */ 1, aid, true, 3);
            break;
          case "3":
          case "4":
            emv.manageAIDEx(/* UEMV.ACTION_ADD_APP */ 1, aid, true, 2);
            break;
          case "5":
          case "6":
            emv.manageAIDEx(/* UEMV.ACTION_ADD_APP */ 1, aid, true, 4);
            break;
          case "8":
          case "9":
            emv.manageAIDEx(/* UEMV.ACTION_ADD_APP */ 1, aid, true, 6);
            break;
          // Any other mode is skipped without registering the AID or logging it.
          default:
            break;
        }
      } catch (RemoteException e) {
        LOG.error("UEMVWrapper.submitCless (problem add {}): {}", asset, e);
      }
    }
  }

  /**
   * Submit applications to the EMV library.
   *
   * @param assets list of applications.
   */
  public void submitEMV(final List<ContentValues> assets) {
    LOG.debug("Submitting AIDs");

    for (ContentValues asset : assets) {
      LOG.trace("aid: {}", asset);

      final String aid = asset.getAsString("AID");

      try {
        // A failure on one AID is logged and the loop goes on to the remaining entries.
        emv.manageAIDEx(/* UEMV.ACTION_ADD_APP */ 1, aid, true, 0);
      } catch (RemoteException e) {
        LOG.error("UEMVWrapper.submitEMV (problem add {}): {}", asset, e);
      }
    }

    // Registers a dummy AID after the list
    try {
      // A placeholder AID of all F bytes, added after the real list in the same way as the real
      // AIDs.
      emv.manageAIDEx(/* UEMV.ACTION_ADD_APP */ 1, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", true, 0);
    } catch (RemoteException e) {
      LOG.error("UEMVWrapper.submitEMV (problem add dummy): {}", e);
    }
  }

  /**
   * Submits revoked (blocked) certificates to the EMV library.
   *
   * @param assets list of revoked certificates.
   */
  public void submitRevokedCertificates(final List<ContentValues> assets) {
    LOG.debug("Submitting Certificates");

    for (ContentValues asset : assets) {
      LOG.trace("cert: {}", asset);

      RecoverCert cert = new RecoverCert();

      try {
        byte[] rid;
        byte index;
        byte[] sn;

        // The index is parsed as hex, so "F8" gives 0xF8, which becomes -8 as a signed byte.
        index = (byte) Integer.parseInt(asset.getAsString("CAPKIDX"), 16); // 1 byte
        rid = BytesUtil.hexString2Bytes(asset.getAsString("RID")); // 5 bytes
        sn = BytesUtil.hexString2Bytes(asset.getAsString("CERTSN")); // 3 bytes

        cert.setIndex(index);
        cert.setRID(rid);
        cert.setSN(sn);
      } catch (Exception e) {
        LOG.error("UEMVWrapper.submitRevokedCertificates (problem add {}): {}", asset, e);
        continue;
      }

      try {
        // action that adds the revoked CA to the DB
        emv.manageRecCert(/* UEMV.ACTION_ADD_DB */ 1, cert);
      } catch (RemoteException e) {
        LOG.error("UEMVWrapper.submitRevokedCertificates (problem add Rec Cert): ", e);
      }
    }
  }

  public String processTags(final List<String> tagList) {
    return processTags(tagList, null);
  }

  public String processTags(final List<String> tagList, final TransData transData) {
    String serializedTlv = null;
    final TLVDataList tlvList = new TLVDataList();

    // A null or empty list returns null, not an empty string.
    if (tagList != null && !tagList.isEmpty()) {
      try {
        for (final String tag : tagList) {
          final String t = getTLV(tag);

          // Tags with no value in the library or the cache are left out of the output rather than
          // sent with length zero.
          if (t != null && t.length() != 0) {
            byte[] data = BytesUtil.hexString2Bytes(t);

            // This applies only to tag 95 (TVR) in the DPAS EMV flow when the cryptogram is an
            // AAC; it changes the local copy and not the library's value.
            if (transData != null && transData.getFlowType() == FLOW_EMV_DPAS && tag.equals("95") && transData.getACType() == /* ACType.AAC */ 2) {
              // DPAS declined (AAC): set bit 8 of the first TVR byte
              data[EMVTools.BYTE_1] |= EMVTools.BIT_8;
            }

            final TLVData tlvData = TLVData.fromData(tag, data);
            if (tlvData.getLength() != 0) {
              tlvList.addTLV(tlvData);
            }
          }
        }

        serializedTlv = tlvList.toString();
      } catch (RemoteException e) {
        LOG.error("processTags: ", e);
      }

    }

    return serializedTlv;
  }

  /**
   * Retrieves a TLV from the EMV library; also checks the cache.
   *
   * @param tag the particular tag the information is requested for.
   * @return the value requested.
   * @throws RemoteException Thrown by EMV lib.
   */
  public String getTLV(final String tag) throws RemoteException {
    String t = emv.getTLV(tag);

    // The library value always wins; the cache is a fallback used only when the library returns an
    // empty string.
    if (t.isEmpty() && cache.containsKey(tag)) {
      t = cache.get(tag);
    }

    return t;
  }

  /**
   * Stores a TLV in the cache; before writing the value, it checks if the EMV lib has a value for it.
   * This prevents to store values already present in the EMV library, which may be overwritten without noticing you!
   *
   * @param tag The particular tag the information is requested for.
   * @param value The value to store for this tag.
   */
  public void feedTag(final String tag, final String value) {
    try {
      // The value is cached only while the library has none; once it is cached, a later library
      // value still takes priority in getTLV.
      if (emv.getTLV(tag).isEmpty()) {
        cache.put(tag, value);
      }
    } catch (RemoteException e) {
      LOG.error("feedTag: ", e);
    }
  }
}
