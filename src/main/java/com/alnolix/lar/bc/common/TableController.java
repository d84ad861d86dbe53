/*
 * Stores the acquirers' EMV tables in SQLite and hands them to a card read. A load runs
 * loadInit(), then one or more loadRecords() calls that parse and buffer records in memory, then
 * loadEnd(), which replaces the stored rows and the version in one database transaction. For a
 * card read, prepare() copies rows into in-memory lists, filterApplicationIdentifiers() narrows
 * the selected AIDs, and the contact or contactless method chooses the list that parameters()
 * matches a card's AID against. It also keeps one table version and one transaction sequence
 * counter per acquirer.
 */
package com.alnolix.lar.bc.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.larlib.BytesUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The acquirers' tables (AIDs, CA public keys, revoked certificates), their load version and the
 * transaction sequence counters, kept in SQLite. Columns are named as the record fields.
 */
public class TableController extends SQLiteOpenHelper {
    private static final Logger LOG = LoggerFactory.getLogger("TableController");

    /** Record layouts: name, kind (N digits, A text, H hex) and size; the first field is the record id. */
    private static final String[] AID = {"ID A1", "ACQ N2", "RECIDX N2", "AIDLEN N2", "AID H32", "APPTYPE N2",
            "DEFLABEL A16", "ICCSTD N2", "APPVER1 H4", "APPVER2 H4", "APPVER3 H4", "TRMCNTRY N3", "TRMCURR N3",
            "TRMCURREXP N1", "MERCHID A15", "MCC N4", "TRMID A8", "TRMCAPAB H6", "ADDTRMCP H10", "TRMTYPE N2",
            "TACDEF H10", "TACDEN H10", "TACONL H10", "FLRLIMIT H8", "TCC A1", "CTLSZEROAM N1", "CTLSMODE N1",
            "CTLSTRNLIM H8", "CTLSFLRLIM H8", "CTLSCVMLIM H8", "CTLSAPPVER H4", "TDOLDEF H40", "DDOLDEF H40",
            "CTLSTACDEF H10", "CTLSTACDEN H10", "CTLSTACONL H10", "CTLSSELMODE N1"};
    /**
     * A CAPK record is 1+2+2+10+2+1+6+3+496+1+40 = 564 characters; EXP and MOD are padded to their
     * full size and trimmed by parse().
     */
    private static final String[] CAPK = {"ID A1", "ACQ N2", "RECIDX N2", "RID H10", "CAPKIDX H2", "EXPLEN N1",
            "EXP H6", "MODLEN N3", "MOD H496", "CHKSTAT N1", "CHCKSUM H40"};
    /**
     * A certificate record is 1+2+2+10+2+6 = 23 characters.
     */
    private static final String[] CERT = {"ID A1", "ACQ N2", "RECIDX N2", "RID H10", "CAPKIDX H2", "CERTSN H6"};
    /**
     * LAYOUTS and TABLES are parallel and indexed by record ID minus '1': '1' is aid, '2' capk,
     * '3' cert, so their order must match.
     */
    private static final String[][] LAYOUTS = {AID, CAPK, CERT};
    private static final String[] TABLES = {"aid", "capk", "cert"};
    /**
     * Returned by timestamp() when neither the acquirer nor "00" has a stored version.
     */
    private static final String NO_VERSION = "0000000000";

    private String loadAcquirer;
    private String loadVersion;
    /**
     * Null when no load is open; loadRecords() and loadEnd() then return PP_INVCALL, and loadEnd()
     * sets it back to null.
     */
    private List<ContentValues> loaded;

    /**
     * Read-side lists, empty until prepare() fills them; current is the list parameters()
     * searches.
     */
    private List<ContentValues> selected = new ArrayList<>();
    private List<ContentValues> current = new ArrayList<>();
    private List<ContentValues> keys = new ArrayList<>();
    private List<ContentValues> certificates = new ArrayList<>();

    public TableController(Context context) {
        super(context, "tables.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (int t = 0; t < TABLES.length; t++) {
            StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLES[t] + " (");
            // Starts at 1 because ID only chooses the table; every other field becomes a TEXT
            // column under its name, so cert gets ACQ, RECIDX, RID, CAPKIDX and CERTSN.
            for (int i = 1; i < LAYOUTS[t].length; i++) {
                sql.append(i > 1 ? ", " : "").append(LAYOUTS[t][i].split(" ")[0]).append(" TEXT");
            }
            db.execSQL(sql.append(')').toString());
        }
        // ACQ is the primary key, so each acquirer, including "00" for a load of all acquirers,
        // has at most one version row.
        db.execSQL("CREATE TABLE version (ACQ TEXT PRIMARY KEY, VERSION TEXT)");
        db.execSQL("CREATE TABLE tsc (ACQ TEXT PRIMARY KEY, COUNTER TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** TLI: starts a load of an acquirer's tables (00: all acquirers). */
    public synchronized void loadInit(String acquirer, String version) {
        loadAcquirer = acquirer;
        loadVersion = version;
        // A new loadInit() drops records buffered by an earlier load that never reached loadEnd().
        loaded = new ArrayList<>();
    }

    /**
     * TLR: count N2, then count times LLL + record.
     *
     * @return PP_OK, PP_INVCALL without TLI, PP_TABERR for a bad record
     */
    public synchronized int loadRecords(String parameters) {
        if (loaded == null) {
            return Pinpad.PP_INVCALL;
        }
        try {
            // For example "01" + "023" + a 23-character certificate record gives count 1 and
            // length 23, and ends with pos 28, equal to the length.
            int count = Integer.parseInt(parameters.substring(0, 2));
            int pos = 2;
            List<ContentValues> records = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int len = Integer.parseInt(parameters.substring(pos, pos + 3));
                // parse() and substring, parseInt or a bad record type all throw
                // RuntimeExceptions, which the catch turns into PP_TABERR.
                records.add(parse(parameters.substring(pos + 3, pos + 3 + len)));
                pos += 3 + len;
            }
            // Trailing characters reject the whole message.
            if (pos != parameters.length()) {
                return Pinpad.PP_TABERR;
            }
            // Records are added only after the whole message has parsed, so a rejected TLR adds
            // none, while records from earlier TLRs stay buffered.
            loaded.addAll(records);
            return Pinpad.PP_OK;
        } catch (RuntimeException e) {
            LOG.error("loadRecords: ", e);
            return Pinpad.PP_TABERR;
        }
    }

    private static ContentValues parse(String record) {
        // A first character outside '1' to '3' indexes past LAYOUTS and throws.
        int type = record.charAt(0) - '1';
        String[] layout = LAYOUTS[type];
        ContentValues values = new ContentValues();
        int pos = 0;
        for (String f : layout) {
            String[] d = f.split(" ");
            // The kind letter is dropped: "H496" gives a size of 496.
            int size = Integer.parseInt(d[1].substring(1));
            String v = record.substring(pos, pos + size);
            // N fields must be digits, H fields hex digits, A fields anything.
            if (!v.matches(d[1].charAt(0) == 'N' ? "\\d*" : d[1].charAt(0) == 'H' ? "\\p{XDigit}*" : ".*")) {
                throw new IllegalArgumentException(d[0] + " = " + v);
            }
            values.put(d[0], v);
            pos += size;
        }
        // The record must be exactly as long as its layout: 564 for CAPK, 23 for CERT.
        if (pos != record.length()) {
            throw new IllegalArgumentException("record length " + record.length());
        }
        if (type == 0) {
            // The stored AID keeps 2 hex digits per byte of AIDLEN: AIDLEN "07" keeps 14 of the
            // 32; an AIDLEN above 16 throws and the record is refused.
            values.put("AID", values.getAsString("AID").substring(0, 2 * values.getAsInteger("AIDLEN")));
        } else if (type == 1) {
            values.put("EXP", values.getAsString("EXP").substring(0, 2 * values.getAsInteger("EXPLEN")));
            values.put("MOD", values.getAsString("MOD").substring(0, 2 * values.getAsInteger("MODLEN")));
        }
        return values;
    }

    /**
     * TLE: the loaded records replace the acquirer's in one transaction, with the version.
     *
     * @return PP_OK, or PP_INVCALL without TLI
     */
    public synchronized int loadEnd() {
        if (loaded == null) {
            return Pinpad.PP_INVCALL;
        }
        SQLiteDatabase db = getWritableDatabase();
        // "00" deletes every acquirer's rows and versions, not only rows whose ACQ is "00".
        boolean all = "00".equals(loadAcquirer);
        String where = all ? null : "ACQ = ?";
        String[] args = all ? null : new String[]{loadAcquirer};
        db.beginTransaction();
        try {
            for (String t : TABLES) {
                db.delete(t, where, args);
            }
            // With all acquirers the version table is emptied, leaving only the "00" row inserted
            // below.
            db.delete("version", where, args);
            for (ContentValues v : loaded) {
                // A copy, so removing ID, which has no column, leaves the buffered record intact.
                ContentValues row = new ContentValues(v);
                row.remove("ID");
                // An insert failure throws before setTransactionSuccessful(), so endTransaction()
                // rolls back and the old tables stay; the buffer is still dropped, so a new
                // loadInit() is needed.
                db.insertOrThrow(TABLES[v.getAsString("ID").charAt(0) - '1'], null, row);
            }
            ContentValues version = new ContentValues();
            version.put("ACQ", loadAcquirer);
            version.put("VERSION", loadVersion);
            db.insertOrThrow("version", null, version);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            loaded = null;
        }
        return Pinpad.PP_OK;
    }

    /** GTS: the version of an acquirer's tables, else of a load of all acquirers. */
    public synchronized String timestamp(String acquirer) {
        // After a load of all acquirers only the "00" row exists, so every acquirer gets that
        // version.
        String v = value("SELECT VERSION FROM version WHERE ACQ = ?", acquirer);
        if (v == null) {
            v = value("SELECT VERSION FROM version WHERE ACQ = ?", "00");
        }
        return v == null ? NO_VERSION : v;
    }

    public boolean compareTableTimestamp(String timestamp, String acquirer) {
        return timestamp(acquirer).equals(timestamp);
    }

    private String value(String sql, String arg) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{arg})) {
            // The first column of the first row, or null when no row matches.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private List<ContentValues> rows(String table, String acquirer) {
        List<ContentValues> list = new ArrayList<>();
        boolean all = "00".equals(acquirer);
        // Columns are text, but ACQ and RECIDX have fixed width, so text order matches numeric
        // order.
        try (Cursor c = getReadableDatabase().query(table, null, all ? null : "ACQ = ?",
                all ? null : new String[]{acquirer}, null, null, "ACQ, RECIDX")) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every value is stored as a string; getAsInteger() converts it when compared
                    // later.
                    v.put(c.getColumnName(i), c.getString(i));
                }
                list.add(v);
            }
        }
        return list;
    }

    /** Selects the acquirer's AIDs, keys and revoked certificates for a card read (00: all). */
    public synchronized void prepare(String acquirer) {
        selected = rows("aid", acquirer);
        // current is reset to the full AID list, dropping any earlier filter or contactless
        // choice.
        current = selected;
        keys = rows("capk", acquirer);
        certificates = rows("cert", acquirer);
    }

    /**
     * Keeps the AIDs of an application type (00 and 99: any) and, when the filter has entries,
     * only its (acquirer, record index) pairs.
     */
    public synchronized void filterApplicationIdentifiers(Integer type, Map<Integer, HashSet<Integer>> filter) {
        List<ContentValues> kept = new ArrayList<>();
        for (ContentValues v : selected) {
            // APPTYPE "01" parses to 1, so type 1 matches it.
            boolean typeOk = type == 0 || type == 99 || type.equals(v.getAsInteger("APPTYPE"));
            HashSet<Integer> regs = filter.get(v.getAsInteger("ACQ"));
            // An empty filter keeps every AID of the type; otherwise acquirers missing from the
            // map are dropped, so {1: {3}} keeps only ACQ 01 with RECIDX 03.
            if (typeOk && (filter.isEmpty() || regs != null && regs.contains(v.getAsInteger("RECIDX")))) {
                kept.add(v);
            }
        }
        // Filters the current selection, so repeated calls only narrow it; prepare() restores the
        // full list.
        selected = kept;
        current = kept;
    }

    /** The selected AIDs become the ones a contact card is matched against. */
    public synchronized List<ContentValues> emvApplicationIdentifiers() {
        current = selected;
        return current;
    }

    /** The selected AIDs valid for a contactless amount become the ones a card is matched against. */
    public synchronized List<ContentValues> clessApplicationIdentifiers(long amount) {
        List<ContentValues> list = new ArrayList<>();
        for (ContentValues v : selected) {
            if (isValidCless(v, amount)) {
                list.add(v);
            }
        }
        // current is replaced, so applicationIdentifiers() returns whichever list the last emv or
        // cless call chose.
        current = list;
        return list;
    }

    public synchronized List<ContentValues> applicationIdentifiers() {
        return current;
    }

    /**
     * Unlike clessApplicationIdentifiers(), leaves current unchanged.
     */
    public synchronized boolean canEnableCless(long amount) {
        for (ContentValues v : selected) {
            if (isValidCless(v, amount)) {
                return true;
            }
        }
        return false;
    }

    /** Contactless mode on, amount under the transaction limit, zero only where allowed. */
    public boolean isValidCless(ContentValues aid, long amount) {
        // The limit is hex and exclusive: CTLSTRNLIM "00002710" is 10000, so 9999 passes and 10000
        // fails; an amount of 0 passes only with CTLSZEROAM "1".
        return !"0".equals(aid.getAsString("CTLSMODE"))
                && (amount > 0 || "1".equals(aid.getAsString("CTLSZEROAM")))
                && amount < Long.parseLong(aid.getAsString("CTLSTRNLIM"), 16);
    }

    /** @return the table AID that the card's AID starts with (the longest), or null */
    public synchronized ContentValues parameters(byte[] aid) {
        // bytes2HexString() gives upper case, so the table AID is upper-cased before comparing.
        String hex = BytesUtil.bytes2HexString(aid);
        ContentValues best = null;
        for (ContentValues v : current) {
            String a = v.getAsString("AID");
            // The longest prefix wins: for a card AID A0000000031010, a table entry A0000000031010
            // beats A000000003; on equal length the first in ACQ, RECIDX order stays.
            if (hex.startsWith(a.toUpperCase()) && (best == null || a.length() > best.getAsString("AID").length())) {
                best = v;
            }
        }
        return best;
    }

    /** @return the CA public key of the card AID's RID and that index, or null */
    public synchronized ContentValues publicKey(byte index, byte[] aid) {
        // The RID is the first 5 bytes, 10 hex digits; an AID shorter than 5 bytes throws here.
        String rid = BytesUtil.bytes2HexString(aid).substring(0, 10);
        for (ContentValues v : keys) {
            if (rid.equalsIgnoreCase(v.getAsString("RID"))
                    && Integer.parseInt(v.getAsString("CAPKIDX"), 16) == (index & 0xFF)) {
                return v;
            }
        }
        return null;
    }

    public synchronized List<ContentValues> revokedCertificates() {
        return certificates;
    }

    /** @return the acquirer's next transaction sequence counter, 8 digits */
    public synchronized String nextTransSeqCounter(String acquirer) {
        String v = value("SELECT COUNTER FROM tsc WHERE ACQ = ?", acquirer);
        // Wraps from 99999999 back to 1 and starts at 1 without a stored row; nothing is saved, so
        // two calls without storeTransSeqCounter() give the same value.
        long next = v == null ? 1 : Long.parseLong(v) % 99999999 + 1;
        return String.format("%08d", next);
    }

    public synchronized void storeTransSeqCounter(String acquirer, String counter) {
        ContentValues v = new ContentValues();
        v.put("ACQ", acquirer);
        v.put("COUNTER", counter);
        // ACQ is the primary key, so the row replaces the acquirer's previous counter.
        getWritableDatabase().insertWithOnConflict("tsc", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
