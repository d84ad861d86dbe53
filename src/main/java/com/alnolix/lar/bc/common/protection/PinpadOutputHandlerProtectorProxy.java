package com.alnolix.lar.bc.common.protection;

import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handlers that stand where no caller waits for a result.
 */
public final class PinpadOutputHandlerProtectorProxy {
    private static final Logger LOG = LoggerFactory.getLogger("PinpadOutputHandlerProtectorProxy");

    /**
     * Drops the results it gets.
     */
    public static final PinpadOutputHandler NOTHING = new PinpadOutputHandler() {
        @Override
        public void onPinpadResult(PinpadOutput output) {
            // Results are logged at debug level only; with debug logging off, a result sent here
            // leaves no trace.
            LOG.debug("dropped {}", output);
        }
    };

    private PinpadOutputHandlerProtectorProxy() {
    }
}
