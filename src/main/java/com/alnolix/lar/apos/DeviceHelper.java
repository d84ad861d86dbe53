/*
 * Gives the app a single shared access point to a device service reached over Android binding, and
 * caches the interfaces handed out by that service. A caller first runs init, which starts the
 * service and keeps the Context, and then bindService, which blocks until the ServiceConnection
 * callback stores the service stub, registers with it and sets its debug-log flags. Repeated
 * bindService and unbindService calls are counted, so only the first one binds and only the last
 * one unbinds. Each getter looks in a shared cache first, and only on a miss asks the service for
 * a binder and wraps it. The connection callbacks and the final unbind empty that cache.
 */
package com.alnolix.lar.apos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.algorithm.UAlgorithm;
import com.usdk.apiservice.aidl.beeper.UBeeper;
import com.usdk.apiservice.aidl.device.UDeviceManager;
import com.usdk.apiservice.aidl.emv.UEMV;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.icreader.UPSamReader;
import com.usdk.apiservice.aidl.led.ULed;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.magreader.industry.UIndustryMagReader;
import com.usdk.apiservice.aidl.mifare.UDesFireManager;
import com.usdk.apiservice.aidl.mifare.UMifareKeyManager;
import com.usdk.apiservice.aidl.paramfile.UParamFile;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.UPinpad;
import com.usdk.apiservice.aidl.printer.UPrinter;
import com.usdk.apiservice.aidl.rfreader.URFReader;
import com.usdk.apiservice.aidl.scanner.UScanner;
import com.usdk.apiservice.aidl.serialport.USerialPort;
import com.usdk.apiservice.aidl.system.USystem;
import com.usdk.apiservice.aidl.system.process.UProcess;
import com.usdk.apiservice.aidl.system.security.UKeyChain;
import com.usdk.apiservice.aidl.system.setting.USetting;
import com.usdk.apiservice.aidl.system.storage.UStorage;
import com.usdk.apiservice.aidl.system.usb.UUsb;
import com.usdk.apiservice.aidl.systemstatistics.USystemStatistics;
import com.usdk.apiservice.aidl.tms.UTMS;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device Service Helper
 *
 * Provides a way to interact with the device's internal API services.
 *
 * The developer can get a instance of this class
 * using {@link DeviceHelper#me()}
 *
 * To be able to use the service, the aos must first be initiated,
 * for that you still have to call {@link #init(Context)}, and you
 * have to bind the Service using {@link #bindService()}
 *
 *
 */
public final class DeviceHelper {

    private static final Logger LOG = LoggerFactory.getLogger("DeviceHelper");

    /**
     * The package and the action hold the same string. Both go into the explicit Intent built by
     * init and bindService.
     */
    private static final String PACKAGE_DEVICE_SERVICE = "com.usdk.apiservice";
    private static final String ACTION_DEVICE_SERVICE = "com.usdk.apiservice";

    /**
     * Keys of the Bundle that login passes to debugLog. Each one is set to whether the app is
     * debuggable.
     */
    private static final String COMMON_LOG = "commonLog";
    private static final String EMV_LOG = "emvLog";

    /**
     * Created eagerly when the class loads. It is declared before the static block, so it is
     * already set when that block calls getClass on it.
     */
    private static DeviceHelper sInstance = new DeviceHelper();

    /**
     * Holds the firmware property read by the static block below. It stays empty if reflection
     * fails, and also when the property is unset, because empty is the default passed to get.
     */
    private static String build = "";

    static {
        try {
            // SystemProperties is not part of the public SDK, so it is loaded by name and called
            // through reflection. Any failure is logged and leaves build empty.
            ClassLoader cl = sInstance.getClass().getClassLoader();
            Class<?> systemPropertiesClass = cl.loadClass("android.os.SystemProperties");

            // get is static, so invoke ignores the receiver it is given. It returns the second
            // argument when the key is unset.
            Method getString = systemPropertiesClass.getMethod("get", String.class, String.class);
            build = (String) getString.invoke(systemPropertiesClass, "ro.epay.firmware", "");
        } catch (Exception e) {
            LOG.error("Could not get Build Version ", e);
        }
    }

    /**
     * Set only by a successful init. bindService, unbindService and login all use it, so init has
     * to succeed before any of them run.
     */
    private Context mContext;
    /**
     * Assigned in onServiceConnected. Every getter calls through it, so getters only work after a
     * connection has arrived.
     */
    private UDeviceService mDeviceService;
    /**
     * Number of bindService clients still active. Example: three bindService calls give 1 (set on
     * connect), then 2, then 3. Three unbindService calls bring it back to 0, and only the last of
     * them actually unbinds.
     */
    private int boundCount = 0;
    /**
     * Starts with no permits. onServiceConnected releases one, and the first bindService waits to
     * acquire it.
     */
    private Semaphore waiting = new Semaphore(0);


    @SuppressWarnings("unused")
    public static DeviceHelper me() {
        return sInstance;
    }

    /**
     * Cache keyed by interface class. For serial ports, PSAM readers, pinpads and param files, the
     * value is a nested map keyed by the call's arguments. It is replaced with an empty map on
     * disconnect and on the final unbind, so stale binders are not handed out.
     */
    private Map<Class, Object> objects = new HashMap<>();

    /**
     * Shared by bindService and unbindService: unbindService must pass the same instance that
     * bindService bound with.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LOG.trace("onServiceConnected()");
            // The first connection counts its client; a reconnect keeps the clients already bound.
            if (boundCount == 0) {
                boundCount = 1;
            }
            // The stub must be stored before login, because login calls register and debugLog
            // through it.
            mDeviceService = UDeviceService.Stub.asInterface(binder);
            login();
            linkToDeath(binder);
            // Wakes the caller blocked in bindService; a permit left by a caller that timed out is
            // drained by the next first bind.
            waiting.release();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LOG.trace("onServiceDisconnected()");
            // The binding stands and the system reconnects it, so the clients stay counted; the
            // cached interfaces belong to the lost binder and are dropped.
            objects = new HashMap<>();
        }

        // A failure to register the death recipient is only logged, and the connection still
        // counts as made.
        private void linkToDeath(IBinder binder) {
            LOG.trace("linkToDeath");
            try {
                binder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        LOG.error("Binder is dead!");
                        LOG.debug("Rebinding...");
                        // Bound clients are reconnected by the system, so only a helper with no
                        // client left goes through the normal bind path.
                        if (boundCount == 0) {
                            bindService();
                        }
                    }
                }, 0);
            } catch (RemoteException e) {
                LOG.error("linkToDeath: ", e);
            }
        }
    };

    /**
     * Initiate the Aos System,
     * this only needs to be done if the app is not persistent.
     *
     * @param context Context to start device service.
     */
    public boolean init(Context context) {
        // Once init has succeeded, further calls return true at once and ignore the new context.
        if (mContext != null) {
            return true;
        }

        boolean ok = false;

        // Setting the package makes the Intent explicit, so it resolves only to a service in that
        // package.
        Intent service = new Intent(ACTION_DEVICE_SERVICE);
        service.setPackage(PACKAGE_DEVICE_SERVICE);

        // startService returns null when no service matches. Success also requires the started
        // component's class to equal the expected class name exactly.
        ComponentName cn = context.startService(service);

        if (cn != null && cn.getClassName().equals("com.usdk.apiservice.USDKDeviceService")) {
            ok = true;
        }

        if (ok) {
            mContext = context;
        }
        return ok;
    }

    /**
     * Must be called before using services.
     */
    public boolean bindService() {
        // Only the first client creates the binding. Later callers just raise the count and return
        // true without waiting.
        if (boundCount == 0) {
            boolean ok = false;
            LOG.trace("Creating first bind");

            Intent service = new Intent(ACTION_DEVICE_SERVICE);
            service.setPackage(PACKAGE_DEVICE_SERVICE);

            // Discards any permit left over from an earlier connection, so the tryAcquire below
            // waits for this bind's callback.
            waiting.drainPermits();
            // BIND_AUTO_CREATE creates the service if it is not already running. A false return
            // means the bind was refused, and nothing is waited for.
            if (mContext.bindService(service, mConnection, Context.BIND_AUTO_CREATE)) {
                LOG.debug("Bind Service Success");
                try {
                    // Blocks the calling thread up to 10 seconds for onServiceConnected; returns
                    // false on timeout or interrupt, and the binding is then released.
                    ok = waiting.tryAcquire(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    LOG.error("bindService: ", e);
                    Thread.currentThread().interrupt();
                }
                // The count is not raised here. It reaches 1 only when onServiceConnected runs, so
                // a failed first bind leaves it at 0, and the next call tries a first bind again.
                if (!ok) {
                    mContext.unbindService(mConnection);
                }
            } else {
                LOG.error("Bind Service FAILED");
            }
            return ok;
        } else {
            // Example: with one client bound, a second call moves the count from 1 to 2 and reuses
            // the existing stub.
            boundCount++;
            LOG.trace("Just bound a client, new count: {}", boundCount);
            return true;
        }
    }

    /**
     * Unbind the aosService
     */
    public void unbindService() {
        // Teardown happens only for the last client. With a count of 2, the call just drops it to
        // 1. At 1 it unregisters, empties the cache, unbinds and drops to 0. At 0 nothing happens.
        if (boundCount == 1) {
            logout();
            LOG.debug("Unbinding from Service");
            // Emptied before unbinding, because the cached interfaces come from the binder being
            // released.
            objects = new HashMap<>();
            mContext.unbindService(mConnection);
        }

        if (boundCount > 0) {
            boundCount--;
            LOG.trace("Removed bound client, new count: {}", boundCount);
        }
    }

    /**
     * Registers with the service using a new local Binder as the token. Then it turns the common
     * and EMV debug logs on only when the app is debuggable. A RemoteException is logged and not
     * rethrown, so the connection still completes.
     */
    private void login() {
        try {
            mDeviceService.register(null, new Binder());

            // Tests the FLAG_DEBUGGABLE bit in the application flags. Any nonzero result means the
            // app is debuggable.
            boolean bDebug = (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            final Bundle extras = new Bundle();
            extras.putBoolean(EMV_LOG, bDebug);
            extras.putBoolean(COMMON_LOG, bDebug);
            mDeviceService.debugLog(extras);
        } catch (RemoteException e) {
            LOG.error("login: ", e);
        }
    }

    /**
     * Undoes the register call made in login. It runs only on the last client's unbind, while
     * mDeviceService is still set.
     */
    private void logout() {
        try {
            mDeviceService.unregister(null);
        } catch (RemoteException e) {
            LOG.error("logout: ", e);
        }
    }

    /**
     * Returns the firmware property read once at class load. It is empty if the property could not
     * be read.
     */
    public String build() {
        return build;
    }

    /**
     * Pattern shared by the single-instance getters. Return the cached wrapper if there is one.
     * Otherwise fetch the binder from the service, wrap it with Stub.asInterface, cache it and
     * return it. Any exception becomes an IllegalStateException, and nothing is cached for that
     * call.
     */
    public synchronized UDeviceManager getDeviceManager() {
        if (objects.containsKey(UDeviceManager.class)) {
            return (UDeviceManager) objects.get(UDeviceManager.class);
        }
        try {
            UDeviceManager m = UDeviceManager.Stub.asInterface(mDeviceService.getDeviceManager());
            objects.put(UDeviceManager.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Device Manager from service.", e);
        }
    }

    /**
     * Obtain a USerialPort instance
     *
     * @param serialId String identifier should be 'USBD'
     * @return Usable instance
     */
    public synchronized USerialPort getSerial(String serialId) {
        // Unchecked cast. The map under USerialPort.class holds one port per identifier, and it is
        // created on the first call whatever the outcome of the fetch.
        Map<String, USerialPort> serialPorts = (Map<String, USerialPort>) objects.get(USerialPort.class);
        if (serialPorts != null) {
            USerialPort sp = serialPorts.get(serialId);
            if (sp != null) {
                return sp;
            }
        } else {
            serialPorts = new HashMap<>();
            objects.put(USerialPort.class, serialPorts);
        }

        try {
            USerialPort sp = USerialPort.Stub.asInterface(mDeviceService.getSerialPort(serialId));
            // Cached per identifier, so asking for a different identifier fetches and stores a
            // separate port.
            serialPorts.put(serialId, sp);
            return sp;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get USerialPort '" + serialId + "' from service.", e);
        }
    }

    /**
     * Obtain the USerialPort instance associated to 'USBD'
     *
     * @return Usable instance
     */
    public synchronized USerialPort getSerial() {
        // Same cache entry as getSerial with the identifier USBD.
        return getSerial("USBD");
    }

    public synchronized UPrinter getPrinter() {
        if (objects.containsKey(UPrinter.class)) {
            return (UPrinter) objects.get(UPrinter.class);
        }
        try {
            UPrinter m = UPrinter.Stub.asInterface(mDeviceService.getPrinter());
            objects.put(UPrinter.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Printer from service.", e);
        }
    }

    public synchronized UMagReader getMagCardReader() {
        if (objects.containsKey(UMagReader.class)) {
            return (UMagReader) objects.get(UMagReader.class);
        }
        try {
            UMagReader m = UMagReader.Stub.asInterface(mDeviceService.getMagReader());
            objects.put(UMagReader.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get MS Reader from service.", e);
        }
    }

    public synchronized UIndustryMagReader getIndustryMagReader() {
        if (objects.containsKey(UIndustryMagReader.class)) {
            return (UIndustryMagReader) objects.get(UIndustryMagReader.class);
        }
        try {
            UIndustryMagReader m = UIndustryMagReader.Stub.asInterface(mDeviceService.getIndustryMagReader());
            objects.put(UIndustryMagReader.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Industry Mag Reader from service.", e);
        }
    }

    public synchronized URFReader getRFReader() {
        if (objects.containsKey(URFReader.class)) {
            return (URFReader) objects.get(URFReader.class);
        }
        try {
            Bundle bd = new Bundle();
            // The device name travels in a Bundle, but the result is cached under URFReader.class
            // alone. Later calls return that reader without building the Bundle again.
            bd.putString("rfDeviceName", "USERCARD");
            URFReader m = URFReader.Stub.asInterface(mDeviceService.getRFReader(bd));
            objects.put(URFReader.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get RF Reader from service.", e);
        }
    }

    public synchronized UICCpuReader getICReader() {
        if (objects.containsKey(UICCpuReader.class)) {
            return (UICCpuReader) objects.get(UICCpuReader.class);
        }
        try {
            // Asks getICReader with 4 and no options. getPSamReader uses the same call with 5 and
            // a slot Bundle, and wraps the result as a different interface.
            UICCpuReader m = UICCpuReader.Stub.asInterface(mDeviceService.getICReader(4, null));
            objects.put(UICCpuReader.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get ICC Reader from service.", e);
        }
    }

    /**
     * Readers are cached per slot in a SparseArray keyed by the int slot. Only RemoteException is
     * wrapped here, so any other exception reaches the caller unchanged.
     */
    public synchronized UPSamReader getPSamReader(int slot) {
        SparseArray<UPSamReader> pSamReaders;
        if (objects.containsKey(UPSamReader.class)) {
            pSamReaders = (SparseArray<UPSamReader>) objects.get(UPSamReader.class);
            UPSamReader pSamReader = pSamReaders.get(slot);
            if (pSamReader != null) {
                return pSamReader;
            }
        } else {
            pSamReaders = new SparseArray<>();
            objects.put(UPSamReader.class, pSamReaders);
        }

        try {
            Bundle bd = new Bundle();
            bd.putInt("slot", slot);

            UPSamReader m = UPSamReader.Stub.asInterface(mDeviceService.getICReader(5, bd));

            pSamReaders.put(slot, m);
            return m;
        } catch (RemoteException e) {
            throw new IllegalStateException("Fail to get PSam Reader from service.", e);
        }
    }

    /**
     * Pinpads are cached under a three-element list. Arrays.asList lists compare element by
     * element, so getPinpad(1, 0, 2) called twice builds two equal keys and returns the same
     * cached pinpad.
     */
    public synchronized UPinpad getPinpad(int kapIndex, int kapVersion, int keyType) {
        Map<List<Integer>, UPinpad> pinpads = (Map<List<Integer>, UPinpad>) objects
                .get(UPinpad.class);
        if (pinpads != null) {
            UPinpad pinpad = pinpads.get((Arrays.asList(kapIndex, kapVersion,
                    keyType)));
            if (pinpad != null) {
                return pinpad;
            }
        } else {
            pinpads = new HashMap<>();
            objects.put(UPinpad.class, pinpads);
        }

        try {
            // Index and version form the KAPId. keyType and the fixed string IPP are passed as
            // they are.
            UPinpad pinpad = UPinpad.Stub.asInterface(mDeviceService.getPinpad(
                    new KAPId(kapIndex, kapVersion), keyType, "IPP"));
            pinpads.put(Arrays.asList(kapIndex, kapVersion, keyType), pinpad);
            return pinpad;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Pinpad from service.", e);
        }
    }

    public synchronized UEMV getEMV() {
        if (objects.containsKey(UEMV.class)) {
            return (UEMV) objects.get(UEMV.class);
        }
        try {
            UEMV m = UEMV.Stub.asInterface(mDeviceService.getEMV());
            objects.put(UEMV.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get EMV from service.", e);
        }
    }

    public synchronized ULed getLed() {
        if (objects.containsKey(ULed.class)) {
            return (ULed) objects.get(ULed.class);
        }
        try {
            // Requests the LED interface with a null argument.
            ULed m = ULed.Stub.asInterface(mDeviceService.getLed(null));
            objects.put(ULed.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Led from service.", e);
        }
    }

    public synchronized UBeeper getBeeper() {
        if (objects.containsKey(UBeeper.class)) {
            return (UBeeper) objects.get(UBeeper.class);
        }
        try {
            UBeeper m = UBeeper.Stub.asInterface(mDeviceService.getBeeper());
            objects.put(UBeeper.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Beeper from service.", e);
        }
    }

    /**
     * Param files are cached under the list [componentId, paramId]. Any change in either value
     * fetches and stores a new one.
     */
    public synchronized UParamFile getParamFile(String componentId, String paramId) {
        Map<List<String>, UParamFile> paramFiles = (Map<List<String>, UParamFile>) objects
                .get(UParamFile.class);
        if (paramFiles != null) {
            UParamFile paramFile = paramFiles.get((Arrays.asList(componentId,
                    paramId)));
            if (paramFile != null) {
                return paramFile;
            }
        } else {
            paramFiles = new HashMap<>();
            objects.put(UParamFile.class, paramFiles);
        }

        try {
            UParamFile pf = UParamFile.Stub.asInterface(mDeviceService.getParamFile(componentId, paramId));
            paramFiles.put(Arrays.asList(componentId, paramId), pf);
            return pf;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Param from service.", e);
        }
    }

    public synchronized UScanner getScanner() {
        if (objects.containsKey(UScanner.class)) {
            return (UScanner) objects.get(UScanner.class);
        }
        try {
            // Fetched with the fixed argument 1, and cached as one scanner.
            UScanner m = UScanner.Stub.asInterface(mDeviceService.getScanner(1));
            objects.put(UScanner.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Scanner from service.", e);
        }
    }

    public synchronized USystemStatistics getSystemStatistics() {
        if (objects.containsKey(USystemStatistics.class)) {
            return (USystemStatistics) objects.get(USystemStatistics.class);
        }
        try {
            USystemStatistics m = USystemStatistics.Stub.asInterface(mDeviceService.getSystemStatistics());
            objects.put(USystemStatistics.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get SystemStatistics from service.", e);
        }
    }

    /**
     * Private. The USB, key chain, process, setting and storage getters fetch their binders
     * through this interface. Those getters are synchronized on the same object, and Java monitors
     * are reentrant, so calling this one from them does not block.
     */
    private synchronized USystem getSystem() {
        if (objects.containsKey(USystem.class)) {
            return (USystem) objects.get(USystem.class);
        }
        try {
            USystem m = USystem.Stub.asInterface(mDeviceService.getSystem());
            objects.put(USystem.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get System from service.", e);
        }
    }

    public synchronized UUsb getUsb() {
        if (objects.containsKey(UUsb.class)) {
            return (UUsb) objects.get(UUsb.class);
        }
        try {
            // getSystem caches USystem as well. A miss here can therefore fill two cache entries.
            UUsb m = UUsb.Stub.asInterface(getSystem().getUsb());
            objects.put(UUsb.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get System.Usb from service.", e);
        }
    }

    public synchronized UKeyChain getKeyChain() {
        if (objects.containsKey(UKeyChain.class)) {
            return (UKeyChain) objects.get(UKeyChain.class);
        }
        try {
            UKeyChain m = UKeyChain.Stub.asInterface(getSystem().getKeyChain());
            objects.put(UKeyChain.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get System.KeyChain from service.", e);
        }
    }

    public synchronized UProcess getProcess() {
        if (objects.containsKey(UProcess.class)) {
            return (UProcess) objects.get(UProcess.class);
        }
        try {
            UProcess m = UProcess.Stub.asInterface(getSystem().getProcess());
            objects.put(UProcess.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get System.Process from service.", e);
        }
    }

    public synchronized USetting getSetting() {
        if (objects.containsKey(USetting.class)) {
            return (USetting) objects.get(USetting.class);
        }
        try {
            USetting m = USetting.Stub.asInterface(getSystem().getSetting());
            objects.put(USetting.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get System.Setting from service.", e);
        }
    }

    public synchronized UStorage getStorage() {
        if (objects.containsKey(UStorage.class)) {
            return (UStorage) objects.get(UStorage.class);
        }
        try {
            UStorage m = UStorage.Stub.asInterface(getSystem().getStorage());
            objects.put(UStorage.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get System.Storage from service.", e);
        }
    }

    public synchronized UTMS getTMS() {
        if (objects.containsKey(UTMS.class)) {
            return (UTMS) objects.get(UTMS.class);
        }
        try {
            UTMS m = UTMS.Stub.asInterface(mDeviceService.getTMS());
            objects.put(UTMS.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get TMS from service.", e);
        }
    }

    public synchronized UAlgorithm getAlgorithm() {
        if (objects.containsKey(UAlgorithm.class)) {
            return (UAlgorithm) objects.get(UAlgorithm.class);
        }
        try {
            UAlgorithm m = UAlgorithm.Stub.asInterface(mDeviceService.getAlgorithm());
            objects.put(UAlgorithm.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Algorithm from service.", e);
        }
    }

    /**
     * Uses the same getMifareManager call as getMifareDesFireManager, differing only in the
     * mifareManagerType value. Each result is cached under its own interface class, so the two
     * never overwrite each other.
     */
    public synchronized UMifareKeyManager getMifareKeyManager() {
        if (objects.containsKey(UMifareKeyManager.class)) {
            return (UMifareKeyManager) objects.get(UMifareKeyManager.class);
        }
        try {
            Bundle bd = new Bundle();
            bd.putInt("mifareManagerType", 1);

            UMifareKeyManager m = UMifareKeyManager.Stub.asInterface(mDeviceService.getMifareManager(bd));
            objects.put(UMifareKeyManager.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get MifareKeyManager from service.", e);
        }
    }

    public synchronized UDesFireManager getMifareDesFireManager() {
        if (objects.containsKey(UDesFireManager.class)) {
            return (UDesFireManager) objects.get(UDesFireManager.class);
        }
        try {
            Bundle bd = new Bundle();
            // The type value 0 here and 1 in getMifareKeyManager decide which manager the service
            // returns for this shared call.
            bd.putInt("mifareManagerType", 0);

            UDesFireManager m = UDesFireManager.Stub.asInterface(mDeviceService.getMifareManager(bd));
            objects.put(UDesFireManager.class, m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get DesFireManager from service.", e);
        }
    }
}
