package com.alnolix.lar.apos.sal;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.paramfile.UParamFile;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows mapping logical, protocol-defined working keys (used for crypto
 * operations and PIN block encryption) to real "physical" SDK key IDs.
 *
 * <p>This class can be used to alleviate the burden of key management.
 * Instead of having to tell in which KAPs, regions and "physical" IDs
 * a given key must be stored, the developer can simply request the
 * key using a "logical" key ID.</p>
 */
@SuppressWarnings({"ObjectEquality", "MagicNumber"})
public class KeyMapper {
    /**
     * Constant 'value sent to {@link #pinpad(int, int, int)} to get a
     * key associated with PIN block encryption.
     */
    public static final int TYPE_PIN = 0;

    /**
     * Constant 'value sent to {@link #pinpad(int, int, int)} to get a
     * key associated with general data encryption.
     */
    public static final int TYPE_DATA = 1;

    /**
     * Constant 'value sent to {@link #pinpad(int, int, int)} to get a
     * key associated with module and message authentication.
     */
    public static final int TYPE_SECURE = 2;

    /**
     * Constant 'pinMode' value to get a PIN key using DES-MKSK mode
     */
    public static final int DES_MKSK = 0;

    /**
     * Constant 'pinMode' value to get a PIN key using 3DES-MKSK mode
     */
    public static final int TDES_MKSK = 1;

    /**
     * Constant 'pinMode' value to get a PIN key using DES-DUKPT mode
     */
    public static final int DES_DUKPT = 2;

    /**
     * Constant 'pinMode' value to get a PIN key using 3DES-DUKPT mode
     */
    public static final int TDES_DUKPT = 3;

    // Asset name used when the constructor gets no 'keymap' parameter. The same name is used to
    // look up the param file.
    private static final String KEYMAP_INI = "KEYMAP.INI";
    // Fallback asset used when the requested keymap asset cannot be opened.
    private static final String DEFAULT_KEYMAP_INI = "DEFAULT_KEYMAP.INI";
    private static final String DEFAULT_MAP = "Interno";
    private static final String PARAM_MAP = "Parâmetro";

    // Base of the default key ID formula in key(). Slot 0 PIN gives 5, slot 0 DATA gives 6, and
    // slot 1 PIN gives 7.
    private static final int INIT = 5;
    private static final int PIN_SESSION_KEY = 3;
    private static final int DATA_SESSION_KEY = 4;
    private static final int ENC_DES = -1;
    private static final int ENC_TDES = 0;
    // Values returned by getMode(), read from the ro.epay.mode system property.
    public static final int MANUFACTURE_MODE = 0;
    public static final int PRODUCT_MODE = 1;
    public static final int MAINTENANCE_MODE = 2;
    public static final int MOCKUP_MODE = 3;

    // Entry names read from both the param file and the INI properties. The WK_ entries hold a
    // single integer; the others hold a ';'-separated key list.
    private final static String WK_3DES_SECURE = "WK_3DES_SECURE";
    private final static String WK_3DES_PIN = "WK_3DES_PIN";
    private final static String WK_3DES_BLOCK = "WK_3DES_BLOCK";
    private final static String MK_3DES_PIN = "MK_3DES_PIN";
    private final static String MK_3DES_BLOCK = "MK_3DES_BLOCK";
    private final static String DUKPT_3DES_PIN = "DUKPT_3DES_PIN";
    private final static String DUKPT_3DES_BLOCK = "DUKPT_3DES_BLOCK";

    private static final Logger LOG = LoggerFactory.getLogger ("KeyMapper");

    // Null means no map is loaded; key() and pinpad() then use the default formula and the default
    // KAP.
    private Map<KeyInformation, KeyLocation> mMap;
    private int wkPIN;
    private int wkDATA;
    private int wkSECURE;
    private String mKeyMapInfo;
    private String mIniFileName;
    // Default location for mapped entries that omit region or KAP. It must be set before any map
    // is processed.
    private Integer mRegionId = 0;
    private Integer mKAPId = 0;

    /**
     * Constructor. No key map is loaded; the default internal mapping
     * is used.
     */
    public KeyMapper() {
        reset();
    }

    /**
     * Detailed constructor.
     *
     * @param params a map of parameters. Expected parameters are:
     *
     * <ul>
     *  <li><b>context</b> (mandatory): the application context, used for I/O (should be "this") </li>
     *  <li><b>region</b> (optional): default region ID (default taken from the first available KAP) </li>
     *  <li><b>kap</b> (optional): default KAP ID (default taken from the first available KAP) </li>
     *  <li><b>keymap</b> (optional): override keymap file name (default "KEYMAP.INI") </li>
     * </ul>
     */
    @SuppressWarnings("ConstantConditions")
    public KeyMapper(Map<String, Object> params) {
        // Either may be absent; null is resolved below from the first KAP, then 0. A value that is
        // not an Integer throws ClassCastException here.
        mRegionId = (Integer)params.get("region");
        mKAPId = (Integer)params.get("kap");

        /*
         * Get the first available signature KAP from DeviceHelper
         */

        KAPId sigKAP = null;
        List<KAPId> kaps = null;
        try {
            // The first KAP in the list is taken as the signature KAP. On RemoteException or an
            // empty list, none is chosen.
            kaps = DeviceHelper.me().getDeviceManager().getAppKapIdList();
            if (kaps.size() > 0) {
                LOG.trace("KAPs available: {}", kaps.size());
                for (int i = 0; i < kaps.size(); i++) {
                    LOG.trace(" - {}: KAP({}:{})", i, kaps.get(i).getRegionId(), kaps.get(i).getKapNum());
                }
                LOG.trace("** chosen KAP: ({}:{})", kaps.get(0).getRegionId(), kaps.get(0).getKapNum());
                sigKAP = kaps.get(0);
            } else {
                LOG.warn("No KAPs available !!!");
            }
        } catch (RemoteException e) {
            LOG.error("error getAppKapIdList: ", e);
        }

        // if region not set fallback to signature
        if (mRegionId == null) {
            // if doesn't have any signature KAP, fallback to region = 0
            if (sigKAP != null) {
                LOG.trace("Property 'region' not present, setting default to {}", sigKAP.getRegionId());
                mRegionId = sigKAP.getRegionId();
            } else {
                LOG.trace("Property 'region' not present and signature not detected");
                mRegionId = 0;
            }
        }

        // if kap not set fallback to signature
        if (mKAPId == null) {
            // if doesn't have any signature KAP, fallback to kap = 0
            if (sigKAP != null) {
                LOG.trace("Property 'kap' not present, setting default to {}", sigKAP.getKapNum());
                mKAPId = sigKAP.getKapNum();
            } else {
                LOG.trace("Property 'kap' not present and signature not detected");
                mKAPId = 0;
            }
        }

        // Runs after the defaults, so mock-up mode also replaces any region and KAP passed in
        // params.
        if (getMode() == MOCKUP_MODE) {
            LOG.trace("Mock-up mode detected -- overriding KAP to (0, 0)");
            mRegionId = 0;
            mKAPId = 0;
        }

        Context context = (Context)params.get("context");
        // Only a missing context aborts construction. Every later failure falls back to the
        // default mapping.
        if (context == null) throw new IllegalArgumentException();

        String keyMapFile = (String)params.get("keymap");
        if (keyMapFile == null) keyMapFile = KEYMAP_INI;
        /*
         * Determine which keymap file should we use;
         * In case the given file(KEYMAP.INI by default) is not found USE default keymap
         */
        UParamFile paramFile = DeviceHelper.me().getParamFile("KEYMAPPER", keyMapFile);
        InputStream pis = null;
        AssetManager assetManager = context.getResources().getAssets();
        try {
            // The param file was already looked up under the requested name, so this probe only
            // changes which asset is read. A missing asset switches to DEFAULT_KEYMAP_INI without
            // checking that it exists.
            assetManager.open(keyMapFile).close();
        }catch (IOException e){
            keyMapFile = DEFAULT_KEYMAP_INI;
        }
        try {
            // A param file, when present, takes precedence over any INI asset.
            if (paramFile.isExists()) {
                LOG.trace("Loading KeyMap from PARAM file {}", keyMapFile);
                processParam(paramFile);
            } else {
                LOG.trace("Loading KeyMap from INI file {}", keyMapFile);
                pis = context.getAssets().open(keyMapFile);

                Properties p = new Properties();
                p.load(pis);

                mIniFileName = keyMapFile;
                processIni(p);
            }
        } catch (Exception e) {
            // Any failure, including a non-numeric entry or a missing default asset, discards the
            // partly built map and restores the defaults.
            LOG.debug("Error Parsing KeyMap file, using default mapping. Cause is '{}'", e);
            reset();
        } finally {
            try {
                if (pis != null) {
                    pis.close();
                }
            }
            catch (IOException e) {
                /* nop */
            }
        }
    }

    /**
     * Load key mapping information from a key map file, replacing
     * the current map.
     *
     * @param file the map file
     *
     * @throws IOException If an I/O error occurs
     */
    @SuppressWarnings({"IOResourceOpenedButNotSafelyClosed", "resource", "UnusedDeclaration"})
    public void load(File file) throws IOException {
        // Unlike the constructor, errors here propagate to the caller. The map is replaced, but
        // working key IDs absent from the file keep their current values.
        try (FileInputStream fis = new FileInputStream(file)) {
            mIniFileName = file.getName();
            Properties p = new Properties();
            p.load(fis);
            processIni(p);
        }
    }

    private void reset() {
        // A null map selects the default formula in key() and the default KAP in pinpad().
        mMap = null;

        // Defaults
        wkPIN = PIN_SESSION_KEY;
        wkDATA = DATA_SESSION_KEY;
        wkSECURE = 0;
        mKeyMapInfo = DEFAULT_MAP;
    }

    private void processParam(UParamFile paramFile) throws RemoteException {
        LOG.trace("KeyMapper.processParam");

        // Working key IDs are only overwritten by entries present here; missing ones keep their
        // previous values.
        mMap = new HashMap<KeyInformation, KeyLocation>();
        mKeyMapInfo = PARAM_MAP;
        String str;

        if ((str = paramFile.getString(WK_3DES_SECURE, "")) != null && !str.isEmpty()) {
            wkSECURE = Integer.parseInt(str);
        }

        if ((str = paramFile.getString(WK_3DES_PIN, "")) != null && !str.isEmpty()) {
            wkPIN = Integer.parseInt(str);
        }

        if ((str = paramFile.getString(WK_3DES_BLOCK, "")) != null && !str.isEmpty()) {
            wkDATA = Integer.parseInt(str);
        }

        if ((str = paramFile.getString(MK_3DES_PIN, "")) != null && !str.isEmpty()) {
            processKey(str, TYPE_PIN, TDES_MKSK);
        }

        if ((str = paramFile.getString(MK_3DES_BLOCK, "")) != null && !str.isEmpty()) {
            processKey(str, TYPE_DATA, TDES_MKSK);
        }

        if ((str = paramFile.getString(DUKPT_3DES_PIN, "")) != null && !str.isEmpty()) {
            processKey(str, TYPE_PIN, TDES_DUKPT);
        }

        if ((str = paramFile.getString(DUKPT_3DES_BLOCK, "")) != null && !str.isEmpty()) {
            processKey(str, TYPE_DATA, TDES_DUKPT);
        }
    }

    private void processIni(Properties keyMap) {
        LOG.trace("KeyMapper.processIni({})", mIniFileName);

        // As in processParam, a new map is built, while working key IDs absent from the file keep
        // their earlier values.
        mMap = new HashMap<KeyInformation, KeyLocation>();
        mKeyMapInfo = mIniFileName;
        String str;

        if ((str = keyMap.getProperty(WK_3DES_SECURE)) != null && !str.isEmpty()) {
            wkSECURE = Integer.parseInt(str);
        }

        if ((str = keyMap.getProperty(WK_3DES_PIN)) != null && !str.isEmpty()) {
            wkPIN = Integer.parseInt(str);
        }

        if ((str = keyMap.getProperty(WK_3DES_BLOCK)) != null && !str.isEmpty()) {
            wkDATA = Integer.parseInt(str);
        }

        if ((str = keyMap.getProperty(MK_3DES_PIN)) != null && !str.isEmpty()) {
            processKey(str, TYPE_PIN, TDES_MKSK);
        }

        if ((str = keyMap.getProperty(MK_3DES_BLOCK)) != null && !str.isEmpty()) {
            processKey(str, TYPE_DATA, TDES_MKSK);
        }

        if ((str = keyMap.getProperty(DUKPT_3DES_PIN)) != null && !str.isEmpty()) {
            processKey(str, TYPE_PIN, TDES_DUKPT);
        }

        if ((str = keyMap.getProperty(DUKPT_3DES_BLOCK)) != null && !str.isEmpty()) {
            processKey(str, TYPE_DATA, TDES_DUKPT);
        }
    }

    private void processKey(String keyId, int type, int pinmod) {
        // Position in the ';' list is the slot. Empty entries keep their position, so "10;;12"
        // maps slot 0 to 10 and slot 2 to 12 and leaves slot 1 unmapped. A later property with the
        // same slot, type and mode replaces the earlier entry.
        String[] ids = keyId.split("\\;");
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i].trim();
            if (!id.isEmpty()) {
                KeyInformation keyInfo = new KeyInformation(i, type, pinmod);
                // Each entry is id[:kap[:region]]. For example, "7:2:1" gives key 7 in KAP 2,
                // region 1, while "7" uses the default KAP and region.
                KeyLocation kLoc = new KeyLocation(id, mRegionId, mKAPId);

                LOG.debug("KeyMapper.processKey({}, {}): {} -> {}", type, pinmod, keyInfo, kLoc);

                mMap.put(keyInfo, kLoc);
            }
        }
    }

    /**
     * Returns the UPinpad holding a logical key.
     *
     * @param slot the key index within the mapped key list
     * @param type is TYPE_PIN or TYPE_DATA or TYPE_SECURE
     * @param pinMode DES_MKSK, TDES_MKSK, DES_DUKPT or TDES_DUKPT
     *
     * @return the pinpad, or null if the key is not mapped or an error occurs
     */
    public UPinpad pinpad(int slot, int type, int pinMode) {
        LOG.trace("KeyMapper.pinpad({}, {}, {})", slot, type, pinMode);
        UPinpad pinpad = null;
        KeyLocation kLoc = null;

        // Without a map, the default region and KAP are used for every slot.
        if (mMap == null) {
            LOG.trace("No KeyMap: returning defaults ({}, {})", mRegionId, mKAPId);
            pinpad = DeviceHelper.me().getPinpad(mRegionId, mKAPId, modeToKS(pinMode));
        } else {
            // Secure keys are stored as data keys, as key() maps them.
            KeyInformation keyInfo = new KeyInformation(slot, type == TYPE_SECURE ? TYPE_DATA : type, pinMode);
            kLoc = mMap.get(keyInfo);
            if (kLoc == null) {
                LOG.error("{} does not exist in KeyMap !!!", keyInfo);
                return null;
            }

            LOG.trace("Looking for key at ({}:{})", kLoc.region, kLoc.kap);
            pinpad = DeviceHelper.me().getPinpad(kLoc.region, kLoc.kap, modeToKS(pinMode));
        }

        // The pinpad is opened only to check that the key exists in the chosen KAP. The finally
        // block closes it again, so the caller receives it closed.
        try {
            pinpad.open();
            try {
                // A key missing from the chosen KAP falls back to KAP 0 in the same region. That
                // pinpad is returned without checking it for the key.
                if (!pinpad.isKeyExist(key(slot, type, pinMode))) {
                    LOG.info("{} is mapped but not present in reserved KAP, returning shared KAP", kLoc);
                    if (mMap == null) {
                        return DeviceHelper.me().getPinpad(mRegionId, 0, modeToKS(pinMode));
                    } else if (kLoc != null) {
                        return DeviceHelper.me().getPinpad(kLoc.region, 0, modeToKS(pinMode));
                    } else {
                        LOG.error("KeyLocation for ({}, {}, {}) is null where it shouldn't be", slot, type, pinMode);
                        return null;
                    }
                }
            }
            catch (RemoteException e) {
                LOG.error("reserved.isKeyExist threw ", e);
                return null;
            }
            finally {
                try {
                    pinpad.close();
                } catch (RemoteException e) {
                    /* nop */
                }
            }
        }
        catch (RemoteException  e) {
            // A failure to open the pinpad also yields null.
            LOG.error("reserved.isKeyExist threw ", e);
            return null;
        }

        return pinpad;
	}

    /**
     * Maps a logical key location to a real UPinpad key ID.
     *
     * @param slot the key index within the mapped key list
     * @param type is TYPE_PIN or TYPE_DATA or TYPE_SECURE
     * @param pinMode DES_MKSK, TDES_MKSK, DES_DUKPT or TDES_DUKPT
     *
     * @return the key ID or -1 if the key does not exist
     */
    public int key(int slot, int type, int pinMode) {
        // SECURE shares the DATA entries, both in the map and in the default formula.
        if (type == TYPE_SECURE) {
            type = TYPE_DATA;
        }

        if (mMap == null) {
            // Each slot takes two consecutive IDs, PIN then DATA, and pinMode is ignored. Slot 2
            // DATA gives 5 + 2*2 + 1 = 10.
            return INIT + slot * 2 + type;
        } else {
            KeyInformation keyInfo = new KeyInformation(slot, type, pinMode);
            KeyLocation kLoc = mMap.get(keyInfo);
            if (kLoc == null) {
                LOG.error("{} does not exist in KeyMap", keyInfo);
                return -1;
            }

            return kLoc.id;
        }
    }

    /**
     * Return the key ID of a working key
     *
     * @param type {@link #TYPE_PIN}, {@link #TYPE_DATA} or {@link #TYPE_SECURE}
     *
     * @return the key ID
     */
    public int workingKey(int type) {
        // Defaults are 3 for PIN, 4 for DATA and 0 for SECURE unless a map overrides them.
        switch(type) {
            case TYPE_SECURE:
                return wkSECURE;
            case TYPE_DATA:
                return wkDATA;
            case TYPE_PIN:
                return wkPIN;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the current mode by using reflection
     * to get the value of the `ro.epay.mode` system property.
     *
     * @return {@link #MAINTENANCE_MODE}, {@link #MOCKUP_MODE},
     *         {@link #MANUFACTURE_MODE} or {@link #PRODUCT_MODE}
     */
    public int getMode() {
        try {
            ClassLoader cl = getClass().getClassLoader();
            // SystemProperties is not in the public SDK, so it is reached by reflection. Any
            // failure yields PRODUCT_MODE.
            Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");
            Method getInt = SystemProperties.getMethod("getInt", String.class, Integer.TYPE );
            // getInt is static, so the receiver argument is ignored. PRODUCT_MODE is also returned
            // when the property is unset.
            Object result = getInt.invoke(SystemProperties, "ro.epay.mode", PRODUCT_MODE);
            LOG.trace("KeyMapper.getMode() = {}", result);

            return (Integer)result;
        } catch (Exception e) {
            LOG.error("KeyMapper.getMode(): " + e.getMessage() + "; returning 1 (PRODUCT_MODE)", e);
        }

        return PRODUCT_MODE;
    }

    @SuppressWarnings("InstanceVariableNamingConvention")
    class KeyInformation {
        int slot;
        int type;
        int mode;

        KeyInformation(int s, int t, int m) {
            slot = s;
            type = t;
            mode = m;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            KeyInformation that = (KeyInformation)o;

            // Slot, type and mode together identify a mapped key.
            return slot == that.slot && type == that.type && mode == that.mode;
        }

        /**
         * Uses the same three fields as equals. Slot 1, type 0, mode 3 hashes to (31*1 + 0)*31 + 3
         * = 964.
         */
        @Override public int hashCode() {
            int result = slot;
            result = 31 * result + type;
            result = 31 * result + mode;
            return result;
        }

        @Override public String toString() {
            return String.format(Locale.US, "KeyInformation{ slot=%d, type=%d, mode=%d }", slot, type, mode);
        }
    }

    class KeyLocation {
        int region;
        int kap;
        int id;

        KeyLocation(String s, int defRegion, int defKAPID) {
            String[] t = s.split("\\:");
            // s is already trimmed and non-empty. A non-numeric part throws NumberFormatException
            // to the loader.
            if (t.length > 0)
                id = Integer.parseInt(t[0]);

            // in mock-up mode, force KAP location to 0
            if (getMode() == MOCKUP_MODE) {
                kap = 0;
                region = 0;
                return;
            }

            // The second field is the KAP and the third is the region.
            if (t.length > 1)
                kap = Integer.parseInt(t[1]);
            else
                kap = defKAPID;

            if (t.length > 2)
                region = Integer.parseInt(t[2]);
            else
                region = defRegion;
        }

        public KeyLocation(int region, int kapID, int keyID) {
            this.region = region;
            this.kap = kapID;
            this.id = keyID;
        }

        @Override public String toString() {
            return String.format(Locale.US, "KeyLocation{ region=%d, kapID=%d, keyID=%d }", region, kap, id);
        }
    }

    @Override public String toString() {
        // Shows the map source (file name, "Interno" or "Parâmetro") and the entry count.
        return String.format(Locale.US,"KeyMapper{ %s: %s }", mKeyMapInfo, (mMap == null ? "<no map>" : Integer.toString(mMap.size())));
    }

    // key system: 0 for MKSK modes, 1 for DUKPT modes
    private int modeToKS(int mode) {
        // Any mode other than the two MKSK values, including unknown ones, selects the DUKPT key
        // system.
        return (mode == KeyMapper.DES_MKSK || mode == KeyMapper.TDES_MKSK) ?  0 : 1;
    }
}
