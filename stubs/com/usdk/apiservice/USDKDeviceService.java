// Stand-in for the terminal's device service (com.usdk.apiservice.USDKDeviceService): its binder
// serves every device interface in-process, over the hardware that Terminal holds.
package com.usdk.apiservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.algorithm.UAlgorithm;
import com.usdk.apiservice.aidl.beeper.UBeeper;
import com.usdk.apiservice.aidl.device.UDeviceManager;
import com.usdk.apiservice.aidl.magreader.industry.UIndustryMagReader;
import com.usdk.apiservice.aidl.mifare.UDesFireManager;
import com.usdk.apiservice.aidl.mifare.UMifareKeyManager;
import com.usdk.apiservice.aidl.paramfile.UParamFile;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.printer.UPrinter;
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

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class USDKDeviceService extends Service {
    private static final Logger LOG = LoggerFactory.getLogger("USDKDeviceService");
    private static IBinder binder;

    /** The service's binder (one per process); onBind hands out the same. */
    public static synchronized IBinder binder() {
        if (binder == null) {
            binder = new DeviceService();
        }
        return binder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder();
    }

    private static final class DeviceService extends UDeviceService.Stub {
        private int clients;

        @Override
        public synchronized void register(Bundle param, IBinder client) {
            clients++;
        }

        @Override
        public synchronized void unregister(Bundle param) {
            clients = Math.max(0, clients - 1);
        }

        @Override
        public void debugLog(Bundle param) {
            LOG.debug("log flags: emv {}, common {}", param.getBoolean("emvLog"), param.getBoolean("commonLog"));
        }

        @Override
        public IBinder getDeviceManager() {
            return new UDeviceManager.Stub() {
                @Override
                public List<KAPId> getAppKapIdList() {
                    synchronized (Terminal.LOCK) {
                        return new ArrayList<>(Terminal.kaps);
                    }
                }
            };
        }

        @Override
        public IBinder getSerialPort(String deviceName) {
            // deviceName is ignored and the returned port has no calls, whereas the device
            // service's serial port opens, reads and writes the named port.
            return new USerialPort.Stub() {
            };
        }

        @Override
        public IBinder getPrinter() {
            // The device service's printer takes print jobs; the one returned here has no calls,
            // so printing cannot be exercised through it.
            return new UPrinter.Stub() {
            };
        }

        @Override
        public IBinder getMagReader() {
            return Readers.MAG;
        }

        @Override
        public IBinder getIndustryMagReader() {
            return new UIndustryMagReader.Stub() {
            };
        }

        @Override
        public IBinder getRFReader(Bundle param) {
            return Readers.RF;
        }

        /** Driver 4: the contact reader; 5: the SAM of the bundle's "slot". */
        @Override
        public IBinder getICReader(int driverId, Bundle param) {
            if (driverId == 5) {
                return Readers.sam(param.getInt("slot"));
            }
            return driverId == 4 ? Readers.ICC : null;
        }

        /** A pinpad over the keys of (region, KAP, key system 0 MK/WK or 1 DUKPT). */
        @Override
        public IBinder getPinpad(KAPId kapId, int keySystem, String deviceName) {
            return new PinpadDevice(kapId.getRegionId(), kapId.getKapNum(), keySystem);
        }

        @Override
        public IBinder getEMV() {
            return EmvKernel.INSTANCE;
        }

        @Override
        public IBinder getLed(Bundle param) {
            return Readers.LED;
        }

        @Override
        public IBinder getBeeper() {
            // The device service's beeper sounds the buzzer; this one offers no calls.
            return new UBeeper.Stub() {
            };
        }

        /** Every param file reads the terminal's entries; it exists once an entry is set. */
        @Override
        public IBinder getParamFile(String componentId, String paramId) {
            return new UParamFile.Stub() {
                @Override
                public boolean isExists() {
                    synchronized (Terminal.LOCK) {
                        return !Terminal.params.isEmpty();
                    }
                }

                @Override
                public String getString(String name, String defValue) {
                    synchronized (Terminal.LOCK) {
                        return Terminal.params.getOrDefault(name, defValue);
                    }
                }
            };
        }

        @Override
        public IBinder getScanner(int cameraId) {
            // cameraId is ignored and the scanner has no calls, unlike the device service's, which
            // reads codes through a camera.
            return new UScanner.Stub() {
            };
        }

        @Override
        public IBinder getSystemStatistics() {
            return new USystemStatistics.Stub() {
            };
        }

        @Override
        public IBinder getSystem() {
            return new USystem.Stub() {
                @Override
                public IBinder getUsb() {
                    return new UUsb.Stub() {
                    };
                }

                @Override
                public IBinder getKeyChain() {
                    return new UKeyChain.Stub() {
                    };
                }

                @Override
                public IBinder getProcess() {
                    return new UProcess.Stub() {
                    };
                }

                @Override
                public IBinder getSetting() {
                    return new USetting.Stub() {
                    };
                }

                @Override
                public IBinder getStorage() {
                    return new UStorage.Stub() {
                    };
                }
            };
        }

        @Override
        public IBinder getTMS() {
            return new UTMS.Stub() {
            };
        }

        @Override
        public IBinder getAlgorithm() {
            // The device service's algorithm interface computes ciphers and hashes; this one has
            // no calls.
            return new UAlgorithm.Stub() {
            };
        }

        @Override
        public IBinder getMifareManager(Bundle param) {
            return param.getInt("mifareManagerType") == 1 ? new UMifareKeyManager.Stub() {
            } : new UDesFireManager.Stub() {
            };
        }
    }
}
