// Stand-in for the terminal device service's EMV kernel (UEMV): runs each transaction on its own
// thread and walks the EMVEventHandler callbacks with the data of the card Terminal holds.
package com.usdk.apiservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.bc.apos.emv.UEMVWrapper;
import com.usdk.apiservice.aidl.emv.CAPublicKey;
import com.usdk.apiservice.aidl.emv.CVMMethod;
import com.usdk.apiservice.aidl.emv.CandidateAID;
import com.usdk.apiservice.aidl.emv.CardRecord;
import com.usdk.apiservice.aidl.emv.EMVEventHandler;
import com.usdk.apiservice.aidl.emv.FinalData;
import com.usdk.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.usdk.apiservice.aidl.emv.RecoverCert;
import com.usdk.apiservice.aidl.emv.SearchCardListener;
import com.usdk.apiservice.aidl.emv.TransData;
import com.usdk.apiservice.aidl.emv.UEMV;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class EmvKernel extends UEMV.Stub {
    private static final Logger LOG = LoggerFactory.getLogger("EmvKernel");
    static final EmvKernel INSTANCE = new EmvKernel();

    static final int NO_APP = 60930;
    static final int STOPPED = 60935;
    static final int REMOVED = 60941;
    static final int FAILED = -1;
    /** CHV response status (DF918108). */
    private static final int CHV_FAIL = 2;
    private static final int CHV_BYPASS = 4;
    private static final Object LOCK = Terminal.LOCK;

    /** Registered AIDs: {aid, partial, kernel id}; kernel 0 is contact. */
    private final List<Object[]> aids = new ArrayList<>();
    private final List<RecoverCert> revoked = new ArrayList<>();
    private final List<CAPublicKey> capks = new ArrayList<>();
    private final Map<String, String> term = new HashMap<>();
    private final Map<Integer, String> dols = new HashMap<>();
    /** The running or last transaction. */
    private Run run;

    private EmvKernel() {
    }

    @Override
    public void startEMV(Bundle param, EMVEventHandler handler) {
        Run old;
        synchronized (LOCK) {
            old = run;
        }
        if (old != null && old != Thread.currentThread()) {
            stopEMV();
            try {
                old.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Run r = new Run(handler);
        synchronized (LOCK) {
            run = r;
        }
        r.start();
    }

    @Override
    public void stopEMV() {
        synchronized (LOCK) {
            if (run != null && run.active && !run.ended) {
                run.stopped = true;
                LOCK.notifyAll();
            }
        }
    }

    @Override
    public void searchCard(Bundle param, int timeout, SearchCardListener listener) {
        synchronized (LOCK) {
            if (run == null || !run.active) {
                LOG.warn("searchCard: no transaction");
                return;
            }
            run.search = param == null ? new Bundle() : param;
            run.listener = listener;
            run.deadline = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : 0;
            LOCK.notifyAll();
        }
    }

    @Override
    public void stopSearch() {
        synchronized (LOCK) {
            if (run != null) {
                run.listener = null;
            }
        }
    }

    @Override
    public void halt() {
        synchronized (LOCK) {
            if (run != null && run.card != null) {
                run.card.powered = false;
            }
        }
    }

    @Override
    public void respondCard() {
        synchronized (LOCK) {
            if (run != null && run.active) {
                run.respond = true;
                LOCK.notifyAll();
            }
        }
    }

    @Override
    public void responseEvent(String tlvList) {
        synchronized (LOCK) {
            if (run != null && run.active) {
                run.responses.add(tlvList == null ? "" : tlvList);
                LOCK.notifyAll();
            }
        }
    }

    @Override
    public int manageAID(int action, String aid, boolean partSlt) {
        return manageAIDEx(action, aid, partSlt, 0);
    }

    @Override
    public int manageAIDEx(int action, String aid, boolean partSlt, int kernelId) {
        synchronized (LOCK) {
            if (action == 3) {
                aids.clear();
            } else if (action == 1 && aid != null) {
                aids.add(new Object[]{aid.toUpperCase(), partSlt, kernelId});
            } else {
                return 1;
            }
            return 0;
        }
    }

    @Override
    public int manageRecCert(int action, RecoverCert cert) {
        synchronized (LOCK) {
            if (action == 3) {
                revoked.clear();
            } else if (action == 1 && cert != null) {
                revoked.add(cert);
            } else {
                return 1;
            }
            return 0;
        }
    }

    @Override
    public int setTLVList(int kernelId, String tlvList) {
        Map<String, String> m = new HashMap<>();
        if (!parse(tlvList, m)) {
            return 1;
        }
        synchronized (LOCK) {
            term.putAll(m);
            if (run != null && run.active) {
                run.data.putAll(m);
            }
        }
        return 0;
    }

    @Override
    public int setDOL(int type, String dol) {
        try {
            Terminal.hex(dol);
        } catch (IllegalArgumentException e) {
            return 1;
        }
        synchronized (LOCK) {
            dols.put(type, dol);
        }
        return 0;
    }

    /** Keeps the key (replacing one of the same RID and index); non-zero when incomplete. */
    @Override
    public int setCAPubKey(CAPublicKey key) {
        if (key == null || key.getRid() == null || key.getRid().length != 5 || key.getMod() == null
                || key.getMod().length == 0 || key.getExp() == null) {
            return 1;
        }
        synchronized (LOCK) {
            capks.removeIf(k -> k.getIndex() == key.getIndex() && Arrays.equals(k.getRid(), key.getRid()));
            capks.add(key);
        }
        return 0;
    }

    /** The value of a tag the kernel knows (its own, the transaction's, the terminal's, the card's once read), else "". */
    @Override
    public String getTLV(String tag) {
        tag = tag.toUpperCase();
        synchronized (LOCK) {
            Run r = run;
            String v = null;
            if (r != null) {
                v = "95".equals(tag) ? Terminal.hexString(r.tvr) : r.own.get(tag);
                v = v != null ? v : r.data.get(tag);
            }
            v = v != null ? v : term.get(tag);
            if (v == null && r != null && r.read) {
                v = r.card.tags.get(tag);
            }
            return v == null ? "" : v;
        }
    }

    /** Offline PIN from the pinpad: the running transaction's handler verifies it (on the caller's thread). */
    static boolean offlinePin(byte[] block) {
        Run r;
        synchronized (LOCK) {
            r = INSTANCE.run;
            if (r == null || !r.active) {
                return false;
            }
        }
        try {
            r.handler.onVerifyOfflinePin(0, block, null, new OfflinePinVerifyResult());
        } catch (RemoteException | RuntimeException e) {
            LOG.error("onVerifyOfflinePin: ", e);
        }
        return true;
    }

    /** Reads BER-TLV hex into out; false (out untouched) when malformed. */
    static boolean parse(String hex, Map<String, String> out) {
        if (hex == null || hex.isEmpty()) {
            return true;
        }
        byte[] b;
        try {
            b = Terminal.hex(hex);
        } catch (IllegalArgumentException e) {
            return false;
        }
        Map<String, String> m = new HashMap<>();
        int i = 0;
        while (i < b.length) {
            int start = i;
            if ((b[i++] & 0x1F) == 0x1F) {
                while (i < b.length && (b[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= b.length) {
                return false;
            }
            String tag = Terminal.hexString(Arrays.copyOfRange(b, start, i));
            int len = b[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                if (n > 2 || i + n > b.length) {
                    return false;
                }
                len = 0;
                while (n-- > 0) {
                    len = len << 8 | b[i++] & 0xFF;
                }
            } else if (len == 0x80) {
                return false;
            }
            if (i + len > b.length) {
                return false;
            }
            m.put(tag, Terminal.hexString(Arrays.copyOfRange(b, i, i + len)));
            i += len;
        }
        out.putAll(m);
        return true;
    }

    /** Ends a transaction with this onEndProcess status. */
    private static final class Stop extends RuntimeException {
        final int status;

        Stop(int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    /** One transaction; its fields are guarded by LOCK. */
    private final class Run extends Thread {
        final EMVEventHandler handler;
        boolean active = true;
        boolean stopped;
        boolean ended;
        boolean respond;
        final LinkedList<String> responses = new LinkedList<>();
        Bundle search;
        SearchCardListener listener;
        long deadline;
        Terminal.Card tapped;
        Terminal.Card card;
        boolean rf;
        boolean read;
        int flow = 0x01;
        final Map<String, String> data = new HashMap<>();
        final Map<String, String> own = new HashMap<>();
        final byte[] tvr = new byte[5];

        Run(EMVEventHandler handler) {
            super("emv-kernel");
            this.handler = handler;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                handler.onInitEMV();
                check();
                handler.onWaitCard(0);
                check();
                waitCard();
                process();
            } catch (Stop s) {
                end(s.status, trans(0, 0));
            } catch (RemoteException | RuntimeException e) {
                LOG.error("kernel: ", e);
                end(FAILED, trans(0, 0));
            } finally {
                synchronized (LOCK) {
                    active = false;
                    LOCK.notifyAll();
                }
            }
        }

        private void check() {
            synchronized (LOCK) {
                if (stopped) {
                    throw new Stop(STOPPED);
                }
                if (card != null && !rf && Terminal.icc != card) {
                    throw new Stop(REMOVED);
                }
            }
        }

        private void end(int status, TransData t) {
            synchronized (LOCK) {
                if (ended) {
                    return;
                }
                ended = true;
            }
            try {
                handler.onEndProcess(status, t);
            } catch (RemoteException | RuntimeException e) {
                LOG.error("onEndProcess: ", e);
            }
        }

        /** Hands searched cards to the listener until respondCard. */
        private void waitCard() throws RemoteException {
            while (true) {
                SearchCardListener l;
                Object ev = null;
                synchronized (LOCK) {
                    while (true) {
                        if (stopped) {
                            throw new Stop(STOPPED);
                        }
                        if (respond) {
                            respond = false;
                            return;
                        }
                        long now = System.currentTimeMillis();
                        if (listener != null) {
                            if (search.getBoolean("supportICCard") && Terminal.icc != null) {
                                ev = "insert";
                                tapped = null;
                            } else if (search.getBoolean("supportMagCard") && !Terminal.swipes.isEmpty()) {
                                ev = Terminal.swipes.poll();
                            } else if (search.getBoolean("supportRFCard") && Terminal.field != null) {
                                ev = "pass";
                                tapped = Terminal.field;
                                Terminal.field = null;
                            } else if (deadline != 0 && now >= deadline) {
                                ev = "timeout";
                            }
                            if (ev != null) {
                                l = listener;
                                listener = null;
                                break;
                            }
                        }
                        waitLock(listener != null && deadline != 0 ? Math.max(1, deadline - now) : 0);
                    }
                }
                if (ev instanceof String[]) {
                    l.onCardSwiped(Readers.tracks((String[]) ev, 7));
                } else if (ev.equals("insert")) {
                    l.onCardInsert();
                } else if (ev.equals("pass")) {
                    l.onCardPass(2);
                } else {
                    l.onTimeout();
                }
            }
        }

        private void waitLock(long ms) {
            try {
                LOCK.wait(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Stop(STOPPED);
            }
        }

        /** The next responseEvent; its TLVs join the transaction data. */
        private void nextResponse() {
            synchronized (LOCK) {
                while (!stopped && responses.isEmpty()) {
                    waitLock(0);
                }
                if (!stopped && !parse(responses.poll(), data)) {
                    LOG.warn("responseEvent: malformed TLV list");
                }
            }
            check();
        }

        private void process() throws RemoteException {
            List<Object[]> cands = new ArrayList<>();
            Terminal.Card c;
            synchronized (LOCK) {
                rf = tapped != null;
                c = rf ? tapped : Terminal.icc;
                if (c == null) {
                    throw new Stop(REMOVED);
                }
                card = c;
                c.powerUp();
                if (c.error != null) {
                    own.put("DF91810F", c.errorDetail);
                    throw new Stop(c.error);
                }
                for (String[] app : c.apps) {
                    for (Object[] reg : aids) {
                        String aid = (String) reg[0];
                        if ((rf == ((Integer) reg[2] != 0))
                                && ((Boolean) reg[1] ? app[0].startsWith(aid) : app[0].equals(aid))) {
                            cands.add(new Object[]{app, reg[2]});
                            break;
                        }
                    }
                }
                byte[] un = new byte[4];
                new SecureRandom().nextBytes(un);
                own.put("9F37", Terminal.hexString(un));
            }
            if (cands.isEmpty()) {
                throw new Stop(NO_APP);
            }
            Object[] chosen = cands.size() == 1 ? cands.get(0) : select(c, cands);
            String[] app = (String[]) chosen[0];
            int kernel = rf ? (Integer) chosen[1] : 0;
            synchronized (LOCK) {
                own.put("84", app[0]);
                own.put("4F", app[0]);
                own.put("9F06", app[0]);
                own.put("82", c.tags.containsKey("82") ? c.tags.get("82") : c.cvm != 0 ? "1800" : "0800");
                if (!c.tags.containsKey("50")) {
                    own.put("50", Terminal.hexString(app[1].getBytes(StandardCharsets.US_ASCII)));
                }
                flow = flow(kernel, c.magStripe);
            }
            FinalData fd = new FinalData();
            fd.setAID(Terminal.hex(app[0]));
            fd.setKernelID((byte) kernel);
            handler.onFinalSelect(fd);
            check();
            nextResponse();
            CardRecord rec = new CardRecord();
            rec.setFlowType((byte) flow);
            rec.setPubKIndex((byte) c.capkIndex);
            rec.setAID(Terminal.hex(app[0]));
            synchronized (LOCK) {
                read = true;
            }
            handler.onReadRecord(rec);
            check();
            nextResponse();
            if (rf) {
                end(0, trans(generateAC(c.decision), c.cvm));
                return;
            }
            verifyCardholder(c);
            int ac = generateAC(c.decision);
            if (ac == 2) {
                handler.onOnlineProcess(trans(ac, 0));
                check();
                nextResponse();
                boolean approved;
                synchronized (LOCK) {
                    approved = number(data.get("DF918109")) == 0 && number(data.get("DF91810A")) == 1;
                }
                ac = generateAC(approved ? 1 : 0);
            }
            end(0, trans(ac, 0));
        }

        private Object[] select(Terminal.Card c, List<Object[]> cands) throws RemoteException {
            List<CandidateAID> list = new ArrayList<>();
            for (Object[] cand : cands) {
                String[] app = (String[]) cand[0];
                CandidateAID a = new CandidateAID();
                a.setAID(Terminal.hex(app[0]));
                a.setAppLabel(app[1].getBytes(StandardCharsets.US_ASCII));
                a.setAPID((byte) Integer.parseInt(app[2]));
                if (c.tags.containsKey("9F11") && c.tags.containsKey("9F12")) {
                    a.setIssCTIndex((byte) Integer.parseInt(c.tags.get("9F11"), 16));
                    a.setAPN(Terminal.hex(c.tags.get("9F12")));
                }
                list.add(a);
            }
            handler.onAppSelect(false, list);
            check();
            nextResponse();
            synchronized (LOCK) {
                for (Object[] cand : cands) {
                    if (((String[]) cand[0])[0].equals(data.get("9F06"))) {
                        return cand;
                    }
                }
            }
            throw new Stop(NO_APP);
        }

        private int flow(int kernel, boolean ms) {
            switch (kernel) {
                case 0:
                    return 0x01;
                case 2:
                    return ms ? 0x32 : 0x31;
                case 3:
                    return ms ? 0x13 : 0x21;
                case 4:
                    return ms ? 0x41 : 0x42;
                case 6:
                    return ms ? UEMVWrapper.FLOW_MS_DPAS : UEMVWrapper.FLOW_EMV_DPAS;
                default:
                    throw new Stop(NO_APP);
            }
        }

        /**
         * The card's CVM; offline PIN goes on while wrong PINs leave tries; once none are left, the
         * next CVM is none (reported with 0 tries). TVR byte 3 records the outcome.
         */
        private void verifyCardholder(Terminal.Card c) throws RemoteException {
            if (c.cvm == 0) {
                return;
            }
            if (c.cvm != 1) {
                int chv = chv(c.cvm, c.pin == null ? 0xFF : c.tries);
                tvr[2] |= chv == CHV_FAIL ? 0x80 : chv == CHV_BYPASS ? 0x08 : c.cvm == 3 ? 0 : 0x04;
                return;
            }
            while (true) {
                int tries;
                synchronized (LOCK) {
                    tries = c.tries;
                }
                if (tries == 0) {
                    tvr[2] |= (byte) 0xA0;
                    chv(0, 0);
                    return;
                }
                int chv = chv(1, tries);
                synchronized (LOCK) {
                    if (c.verified) {
                        return;
                    }
                    if (chv == CHV_BYPASS) {
                        tvr[2] |= 0x08;
                        return;
                    }
                    if (c.tries == tries) {
                        // no PIN reached the card
                        tvr[2] |= (byte) 0x80;
                        return;
                    }
                }
            }
        }

        private int chv(int cvm, int tries) throws RemoteException {
            CVMMethod m = new CVMMethod();
            m.setCVM((byte) cvm);
            m.setPINTimes(tries);
            handler.onCardHolderVerify(m);
            check();
            nextResponse();
            synchronized (LOCK) {
                return number(data.get("DF918108"));
            }
        }

        /** GENERATE AC: the ATC goes up; 9F26 is a 3DES CBC MAC under the card's key. */
        private int generateAC(int type) {
            synchronized (LOCK) {
                card.atc++;
                own.put("9F36", String.format("%04X", card.atc & 0xFFFF));
                own.put("9F27", String.format("%02X", cid(type)));
            }
            StringBuilder sb = new StringBuilder();
            for (String t : new String[]{"9F02", "9F03", "9F1A", "95", "5F2A", "9A", "9C", "9F37", "82", "9F36"}) {
                sb.append(getTLV(t));
            }
            String mac = Terminal.hexString(PinpadDevice.mac(card.acKey, Terminal.hex(sb.toString())));
            synchronized (LOCK) {
                own.put("9F26", mac);
            }
            return type;
        }

        private TransData trans(int ac, int cvm) {
            TransData t = new TransData();
            synchronized (LOCK) {
                t.setFlowType((byte) flow);
            }
            t.setACType((byte) ac);
            t.setCVM((byte) cvm);
            t.setCID((byte) cid(ac));
            t.setScriptResult(new byte[0]);
            return t;
        }
    }

    private static int cid(int ac) {
        return ac == 2 ? 0x80 : ac == 1 ? 0x40 : 0x00;
    }

    private static int number(String hex) {
        return hex == null || hex.isEmpty() ? -1 : Integer.parseInt(hex, 16);
    }
}
