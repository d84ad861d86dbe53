// Stand-in for the terminal device service's pinpad (UPinpad) of one key area (region, KAP, key
// system 0 MK/WK or 1 DUKPT): keys from Terminal, PIN entry from its keyboard, real DES/3DES and DUKPT.
package com.usdk.apiservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PinpadDevice extends UPinpad.Stub {
    private static final Logger LOG = LoggerFactory.getLogger("PinpadDevice");
    private static final Object LOCK = Terminal.LOCK;
    /** The keyboard's running PIN entry. */
    private static Entry entry;

    private final int region;
    private final int kap;
    private final int keySystem;
    private boolean opened;

    PinpadDevice(int region, int kap, int keySystem) {
        this.region = region;
        this.kap = kap;
        this.keySystem = keySystem;
    }

    private Terminal.Keys keys() {
        return Terminal.area(region, kap, keySystem);
    }

    @Override
    public boolean open() {
        opened = true;
        return true;
    }

    @Override
    public boolean close() {
        boolean was = opened;
        opened = false;
        return was;
    }

    @Override
    public boolean isKeyExist(int keyId) {
        synchronized (LOCK) {
            Terminal.Keys k = keys();
            return k.master.containsKey(keyId) || k.working.containsKey(keyId) || k.dukpt.containsKey(keyId);
        }
    }

    @Override
    public boolean loadWorkKey(int keyType, int masterKeyId, int workKeyId, byte[] encryptedKey) {
        synchronized (LOCK) {
            byte[] mk = keys().master.get(masterKeyId);
            if (mk == null || encryptedKey == null || encryptedKey.length != 8 && encryptedKey.length != 16) {
                return false;
            }
            keys().working.put(workKeyId, des(mk, encryptedKey, false));
            LOG.trace("working key {} (type {}) loaded under {}", workKeyId, keyType, masterKeyId);
            return true;
        }
    }

    @Override
    public void startPinEntry(int keyId, Bundle param, OnPinEntryListener listener) {
        start(new Entry(this, keyId, param, listener));
    }

    @Override
    public void startOfflinePinEntry(Bundle param, OnPinEntryListener listener) {
        start(new Entry(null, 0, param, listener));
    }

    @Override
    public void stopPinEntry() {
        stopEntry();
    }

    @Override
    public byte[] calculateDes(int keyId, byte[] data) {
        if (data == null || data.length == 0 || data.length % 8 != 0) {
            return null;
        }
        byte[] key = key(keyId, 5);
        return key == null ? null : des(key, data, true);
    }

    @Override
    public byte[] getDukptKsn(int keyId) {
        synchronized (LOCK) {
            Dukpt d = keySystem == 1 ? keys().dukpt.get(keyId) : null;
            return d == null ? null : d.ksn.clone();
        }
    }

    /**
     * The key of an operation: the working key (MK/WK), or the DUKPT key after advancing its counter,
     * with the variant byte (7 PIN, 5 data) of each half inverted; null when missing.
     */
    private byte[] key(int keyId, int variant) {
        synchronized (LOCK) {
            if (keySystem == 0) {
                return keys().working.get(keyId);
            }
            Dukpt d = keys().dukpt.get(keyId);
            byte[] k = d == null ? null : d.next();
            if (k != null) {
                k[variant] ^= (byte) 0xFF;
                k[variant + 8] ^= (byte) 0xFF;
            }
            return k;
        }
    }

    private boolean hasKey(int keyId) {
        synchronized (LOCK) {
            return keySystem == 0 ? keys().working.containsKey(keyId) : keys().dukpt.containsKey(keyId);
        }
    }

    private static void start(Entry e) {
        synchronized (LOCK) {
            if (entry != null) {
                entry.stopped = true;
            }
            entry = e;
            LOCK.notifyAll();
        }
        e.start();
    }

    /** A running entry ends with onCancel. */
    static void stopEntry() {
        synchronized (LOCK) {
            if (entry != null) {
                entry.stopped = true;
                LOCK.notifyAll();
            }
        }
    }

    /** One PIN entry on its own thread: the next keyboard entry, then the listener's callbacks. */
    private static final class Entry extends Thread {
        private final PinpadDevice online;
        private final int keyId;
        private final OnPinEntryListener listener;
        private final int min;
        private final int max;
        private final String pan;
        private final boolean bypass;
        boolean stopped;

        /** online null: offline PIN for the running EMV transaction. */
        Entry(PinpadDevice online, int keyId, Bundle param, OnPinEntryListener listener) {
            super("pin-entry");
            setDaemon(true);
            this.online = online;
            this.keyId = keyId;
            this.listener = listener;
            Bundle p = param == null ? new Bundle() : param;
            min = p.getInt("minLength", 4);
            max = p.getInt("maxLength", 12);
            pan = p.getString("pan");
            bypass = p.getBoolean("bypass", false);
        }

        @Override
        public void run() {
            try {
                if (online != null && !online.hasKey(keyId)) {
                    finish();
                    listener.onError(ERROR_NO_KEY);
                    return;
                }
                String pin = null;
                boolean cancel;
                synchronized (LOCK) {
                    while (!stopped && Terminal.keyboard.isEmpty()) {
                        LOCK.wait();
                    }
                    cancel = stopped;
                    if (!cancel) {
                        pin = Terminal.keyboard.poll();
                    }
                }
                finish();
                if (cancel || pin == null) {
                    listener.onCancel();
                    return;
                }
                for (int i = 0; i < pin.length(); i++) {
                    listener.onInput(i + 1, pin.charAt(i));
                }
                if (pin.isEmpty()) {
                    if (bypass) {
                        listener.onConfirm(null, true);
                    } else {
                        listener.onError(ERROR_BYPASS);
                    }
                } else if (pin.length() < min || pin.length() > max || !pin.matches("\\d+")) {
                    listener.onError(ERROR_LENGTH);
                } else if (online == null) {
                    if (EmvKernel.offlinePin(Terminal.hex(field('2', pin)))) {
                        listener.onConfirm(null, false);
                    } else {
                        listener.onError(ERROR_NO_EMV);
                    }
                } else {
                    byte[] key = online.key(keyId, 7);
                    if (key == null) {
                        listener.onError(ERROR_NO_KEY);
                    } else {
                        listener.onConfirm(des(key, xor(Terminal.hex(field('0', pin)), panField(pan)), true), false);
                    }
                }
            } catch (RemoteException | RuntimeException | InterruptedException e) {
                LOG.error("PIN entry: ", e);
            }
        }

        private void finish() {
            synchronized (LOCK) {
                if (entry == this) {
                    entry = null;
                }
            }
        }
    }

    /** ISO 9564 PIN field: format, length, digits, F padding (16 nibbles). */
    static String field(char format, String pin) {
        StringBuilder sb = new StringBuilder().append(format).append(Integer.toHexString(pin.length())).append(pin);
        while (sb.length() < 16) {
            sb.append('F');
        }
        return sb.toString();
    }

    /** ISO 9564 format 0 PAN field: 0000 + the 12 rightmost digits without the check digit. */
    static byte[] panField(String pan) {
        String digits = pan == null ? "" : pan.replaceAll("\\D", "");
        digits = digits.isEmpty() ? "" : digits.substring(0, digits.length() - 1);
        digits = digits.length() > 12 ? digits.substring(digits.length() - 12) : digits;
        return Terminal.hex("0000000000000000".substring(digits.length()) + digits);
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = a.clone();
        for (int i = 0; i < r.length; i++) {
            r[i] ^= b[i];
        }
        return r;
    }

    /** ECB with an 8-byte (DES), 16-byte (2-key 3DES) or 24-byte key. */
    static byte[] des(byte[] key, byte[] data, boolean encrypt) {
        try {
            boolean single = key.length == 8;
            byte[] k = key.length == 16 ? Terminal.concat(key, Arrays.copyOf(key, 8)) : key;
            Cipher c = Cipher.getInstance(single ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, single ? "DES" : "DESede"));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** CBC MAC (zero IV, zero padding) of data under a 3DES key. */
    static byte[] mac(byte[] key, byte[] data) {
        byte[] x = new byte[8];
        byte[] padded = Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
        for (int i = 0; i < padded.length; i += 8) {
            x = des(key, xor(x, Arrays.copyOfRange(padded, i, i + 8)), true);
        }
        return x;
    }

    /** ANSI X9.24 TDES DUKPT: initial key and the KSN of the last operation. */
    static final class Dukpt {
        private final byte[] ipek;
        final byte[] ksn;

        Dukpt(byte[] ipek, byte[] ksn) {
            this.ipek = ipek;
            this.ksn = ksn;
        }

        /** Advances the 21-bit counter (skipping values with more than ten 1 bits); null when exhausted. */
        byte[] next() {
            int counter = (ksn[7] & 0x1F) << 16 | (ksn[8] & 0xFF) << 8 | ksn[9] & 0xFF;
            counter++;
            while (Integer.bitCount(counter) > 10) {
                counter += Integer.lowestOneBit(counter);
            }
            if (counter > 0x1FFFFF) {
                return null;
            }
            ksn[7] = (byte) (ksn[7] & 0xE0 | counter >> 16);
            ksn[8] = (byte) (counter >> 8);
            ksn[9] = (byte) counter;
            return derive(ipek, ksn);
        }

        /** The transaction key of a KSN: one non-reversible step per counter bit, from the highest. */
        static byte[] derive(byte[] ipek, byte[] ksn) {
            byte[] key = ipek.clone();
            byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
            int counter = (reg[5] & 0x1F) << 16 | (reg[6] & 0xFF) << 8 | reg[7] & 0xFF;
            reg[5] &= (byte) 0xE0;
            reg[6] = 0;
            reg[7] = 0;
            for (int bit = 0x100000; bit > 0; bit >>= 1) {
                if ((counter & bit) != 0) {
                    reg[5] |= (byte) (bit >> 16);
                    reg[6] |= (byte) (bit >> 8);
                    reg[7] |= (byte) bit;
                    byte[] right = half(key, reg);
                    byte[] left = half(xor(key, Terminal.hex("C0C0C0C000000000C0C0C0C000000000")), reg);
                    key = Terminal.concat(left, right);
                }
            }
            return key;
        }

        private static byte[] half(byte[] key, byte[] reg) {
            byte[] r = Arrays.copyOfRange(key, 8, 16);
            return xor(des(Arrays.copyOf(key, 8), xor(reg, r), true), r);
        }
    }
}
