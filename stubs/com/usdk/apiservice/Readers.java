// Stand-in for the terminal device service's readers and LEDs (UICCpuReader, UPSamReader, URFReader,
// UMagReader, ULed): each serves the cards that Terminal puts in its slot, field or head.
package com.usdk.apiservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.icreader.OnInsertListener;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.icreader.UPSamReader;
import com.usdk.apiservice.aidl.led.ULed;
import com.usdk.apiservice.aidl.magreader.OnSwipeListener;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.rfreader.OnPassListener;
import com.usdk.apiservice.aidl.rfreader.URFReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Readers {
    private static final Logger LOG = LoggerFactory.getLogger("Readers");

    static final Icc ICC = new Icc();
    static final Rf RF = new Rf();
    static final Mag MAG = new Mag();
    static final Led LED = new Led();
    private static final Sam[] SAMS = new Sam[8];

    private Readers() {
    }

    static synchronized Sam sam(int slot) {
        if (SAMS[slot] == null) {
            SAMS[slot] = new Sam(slot);
        }
        return SAMS[slot];
    }

    /** Ends every reader search without a callback. */
    static void stopAll() {
        Search.cancel(ICC.search, false);
        Search.cancel(RF.search, false);
        Search.cancel(MAG.search, false);
        synchronized (Terminal.LOCK) {
            RF.taken = null;
        }
    }

    /** A search on its own thread: waits for what the device holds, then calls back outside the lock. */
    abstract static class Search extends Thread {
        private final long deadline;
        private boolean cancelled;
        private boolean notify;

        Search(int timeoutSeconds) {
            deadline = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0;
            setDaemon(true);
        }

        /** Under the lock: what was found (and taken), or null. */
        abstract Object poll();

        abstract void found(Object o) throws RemoteException;

        void timeout() throws RemoteException {
        }

        void stopped() throws RemoteException {
        }

        static void cancel(Search s, boolean notify) {
            if (s != null) {
                synchronized (Terminal.LOCK) {
                    s.cancelled = true;
                    s.notify = notify;
                    Terminal.LOCK.notifyAll();
                }
            }
        }

        @Override
        public void run() {
            Object o = null;
            boolean timedOut = false;
            boolean notifyStop;
            try {
                synchronized (Terminal.LOCK) {
                    while (!cancelled && (o = poll()) == null) {
                        long left = deadline == 0 ? 0 : deadline - System.currentTimeMillis();
                        if (deadline != 0 && left <= 0) {
                            timedOut = true;
                            break;
                        }
                        Terminal.LOCK.wait(left);
                    }
                    notifyStop = notify;
                }
                if (o != null) {
                    found(o);
                } else if (timedOut) {
                    timeout();
                } else if (notifyStop) {
                    stopped();
                }
            } catch (RemoteException | RuntimeException | InterruptedException e) {
                LOG.error("search: ", e);
            }
        }
    }

    static ApduResponse exchange(Terminal.Card card, byte[] apdu) {
        return card == null ? new ApduResponse(null, (byte) 0, (byte) 0, Terminal.NO_CARD) : card.apdu(apdu);
    }

    static int powerUp(Terminal.Card card, BytesValue atr, IntValue protocol) {
        if (card == null) {
            return Terminal.NO_CARD;
        }
        card.powerUp();
        atr.setData(card.atr.clone());
        if (protocol != null) {
            // T0's high nibble says which interface bytes follow; TD1's low nibble is the protocol
            int y = card.atr.length > 1 ? card.atr[1] & 0xF0 : 0;
            int i = 2 + Integer.bitCount(y & 0x70);
            protocol.setData((y & 0x80) != 0 && i < card.atr.length ? card.atr[i] & 0x0F : 0);
        }
        return 0;
    }

    static int powerDown(Terminal.Card card) {
        if (card == null) {
            return Terminal.NO_CARD;
        }
        card.powered = false;
        return 0;
    }

    /** The contact chip reader. */
    static final class Icc extends UICCpuReader.Stub {
        Search search;

        @Override
        public int initModule(int voltage, int powerMode) {
            synchronized (Terminal.LOCK) {
                return Terminal.icc == null ? Terminal.NO_CARD : 0;
            }
        }

        @Override
        public int powerUp(BytesValue atr, IntValue protocol) {
            synchronized (Terminal.LOCK) {
                return Readers.powerUp(Terminal.icc, atr, protocol);
            }
        }

        @Override
        public int powerDown() {
            synchronized (Terminal.LOCK) {
                return Readers.powerDown(Terminal.icc);
            }
        }

        @Override
        public ApduResponse exchangeApdu(byte[] apdu) {
            synchronized (Terminal.LOCK) {
                return exchange(Terminal.icc, apdu);
            }
        }

        @Override
        public boolean isCardIn() {
            synchronized (Terminal.LOCK) {
                return Terminal.icc != null;
            }
        }

        @Override
        public void searchCard(final OnInsertListener listener) {
            Search.cancel(search, false);
            search = new Search(0) {
                @Override
                Object poll() {
                    return Terminal.icc;
                }

                @Override
                void found(Object o) throws RemoteException {
                    listener.onCardInsert();
                }
            };
            search.start();
        }

        @Override
        public void stopSearch() {
            Search.cancel(search, false);
        }
    }

    /** A SAM slot. */
    static final class Sam extends UPSamReader.Stub {
        private final int slot;

        Sam(int slot) {
            this.slot = slot;
        }

        @Override
        public int initModule(int voltage, int powerMode) {
            synchronized (Terminal.LOCK) {
                return Terminal.sams[slot] == null ? Terminal.NO_CARD : 0;
            }
        }

        @Override
        public int powerUp(BytesValue atr, IntValue protocol) {
            synchronized (Terminal.LOCK) {
                return Readers.powerUp(Terminal.sams[slot], atr, protocol);
            }
        }

        @Override
        public int powerDown() {
            synchronized (Terminal.LOCK) {
                return Readers.powerDown(Terminal.sams[slot]);
            }
        }

        @Override
        public ApduResponse exchangeApdu(byte[] apdu) {
            synchronized (Terminal.LOCK) {
                return exchange(Terminal.sams[slot], apdu);
            }
        }
    }

    /** The contactless reader: a search takes the card in the field, which it then talks to until halt. */
    static final class Rf extends URFReader.Stub {
        volatile Search search;
        Terminal.Card taken;

        @Override
        public void searchCard(final OnPassListener listener) {
            Search.cancel(search, false);
            search = new Search(0) {
                @Override
                Object poll() {
                    if (Terminal.rfFail != null) {
                        Object code = Terminal.rfFail;
                        Terminal.rfFail = null;
                        return code;
                    }
                    Terminal.Card c = Terminal.field;
                    if (c != null) {
                        Terminal.field = null;
                        taken = c;
                    }
                    return c;
                }

                @Override
                void found(Object o) throws RemoteException {
                    if (o instanceof Integer) {
                        listener.onFail((Integer) o);
                    } else {
                        listener.onCardPass(2);
                    }
                }

                @Override
                void stopped() throws RemoteException {
                    if (search == this) {
                        // not when a newer search has started meanwhile
                        listener.onFail(ERROR_STOPPED);
                    }
                }
            };
            search.start();
        }

        @Override
        public void stopSearch() {
            Search.cancel(search, true);
        }

        @Override
        public int activate(int cardType, BytesValue response) {
            synchronized (Terminal.LOCK) {
                return Readers.powerUp(taken, response, null);
            }
        }

        @Override
        public ApduResponse exchangeApdu(byte[] apdu) {
            synchronized (Terminal.LOCK) {
                return exchange(taken, apdu);
            }
        }

        @Override
        public void halt() {
            synchronized (Terminal.LOCK) {
                Readers.powerDown(taken);
                taken = null;
            }
        }
    }

    /** The magnetic stripe reader. */
    static final class Mag extends UMagReader.Stub {
        Search search;
        private int trackType;
        private int tracks = 7;
        /**
         * The three settings kept in checks are never read again, so a swipe's tracks come back as
         * Terminal queued them whatever is set; the device service's reader applies
         * control-character retention, LRC checking and track-state checking to what it reads.
         */
        private boolean[] checks = new boolean[3];

        @Override
        public void setTrackType(int type) {
            trackType = type;
        }

        @Override
        public void enableTrack(int tracks) {
            this.tracks = tracks;
        }

        @Override
        public void retainControlChar(boolean retain) {
            checks[0] = retain;
        }

        @Override
        public void setLRCCheckEnabled(boolean enabled) {
            checks[1] = enabled;
        }

        @Override
        public void setTrackStatesChecked(boolean checked) {
            checks[2] = checked;
        }

        @Override
        public void searchCard(int timeout, final OnSwipeListener listener) {
            Search.cancel(search, false);
            LOG.trace("mag search: type {}, tracks {}", trackType, tracks);
            search = new Search(timeout) {
                @Override
                Object poll() {
                    return Terminal.swipes.poll();
                }

                @Override
                void found(Object o) throws RemoteException {
                    listener.onSuccess(tracks((String[]) o, tracks));
                }

                @Override
                void timeout() throws RemoteException {
                    listener.onTimeout();
                }
            };
            search.start();
        }

        @Override
        public void stopSearch() {
            Search.cancel(search, false);
        }
    }

    /** The tracks of a swipe, those of the enabled mask (bit 0 track 1...). */
    static Bundle tracks(String[] t, int mask) {
        Bundle b = new Bundle();
        for (int i = 0; i < 3; i++) {
            b.putString("TRACK" + (i + 1), (mask & (1 << i)) != 0 ? t[i] : null);
        }
        return b;
    }

    static final class Led extends ULed.Stub {
        @Override
        public void turnOn(int led) {
            synchronized (Terminal.LOCK) {
                // Turning an LED on or off here only adds or removes its number in Terminal.leds
                // for the test side to inspect; no light is switched, unlike the device service,
                // which drives the terminal's LED.
                Terminal.leds.add(led);
            }
        }

        @Override
        public void turnOff(int led) {
            synchronized (Terminal.LOCK) {
                Terminal.leds.remove(led);
            }
        }
    }
}
