// Stand-in for the device service's UIndustryMagReader: industry magnetic reader interface (only fetched).
package com.usdk.apiservice.aidl.magreader.industry;

import android.os.IBinder;
import android.os.IInterface;

public interface UIndustryMagReader extends IInterface {
    abstract class Stub extends android.os.Binder implements UIndustryMagReader {
        /**
         * Plain cast; generated AIDL stubs wrap remote binders in proxies.
         */
        public static UIndustryMagReader asInterface(IBinder b) {
            return (UIndustryMagReader) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
