package com.alnolix.lar.bc;

/**
 * Receives the result of a pinpad command that answers later.
 */
public interface PinpadOutputHandler {
	/**
	 * May run on a worker thread, as chipDirect's is, or before the command returns, as
	 * genericCmd's is.
	 */
	void onPinpadResult(PinpadOutput output);
}
