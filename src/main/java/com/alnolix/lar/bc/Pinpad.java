package com.alnolix.lar.bc;

import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Pinpad class provides methods to send scripts and accept card data.
 * This abstract class is implemented by those who provide their services
 * through a specific amount of Pinpad devices.
 * @see #open() open()
 * @see #display(String) display()
 * @see #close() close()
 */
public abstract class Pinpad {
	private static final Logger LOG = LoggerFactory.getLogger("Pinpad");

	/**
	 * The Constant PARAM_DEVICE_TYPE is the key of the pinpad device type parameter.
	 */
	public static final String PARAM_DEVICE_TYPE = "device-type";
	/**
	 * Keys looked up in the params map given to build() and init(); PARAM_CLASSLOADER must map to
	 * a ClassLoader.
	 */
	public static final String PARAM_CLSS_MS_DISABLED = "clss-ms-disabled";
	public static final String PARAM_CONTEXT = "context";
	public static final String PARAM_CLASSLOADER = "class-loader";
	public static final String PARAM_BYPASS_ALLOWED = "bypass-allowed";
	public static final String PARAM_REGION = "region";
	public static final String PARAM_KEYMAP = "keymap";
	public static final String PARAM_KAP = "kap";

	/**
	 * The Constant PP_OK.
	 */
	public static final int PP_OK = 0;
	
	/**
	 * The Constant PP_PROCESSING.
	 */
	public static final int PP_PROCESSING = 1;
	
	/**
	 * The Constant PP_NOTIFY.
	 */
	public static final int PP_NOTIFY = 2;

	/**
	 * The Constant PP_F1.
	 */
	public static final int PP_F1 = 4;
	
	/**
	 * The Constant PP_F2.
	 */
	public static final int PP_F2 = 5;
	
	/**
	 * The Constant PP_F3.
	 */
	public static final int PP_F3 = 6;
	
	/**
	 * The Constant PP_F4.
	 */
	public static final int PP_F4 = 7;
	
	/**
	 * The Constant PP_BACKSP.
	 */
	public static final int PP_BACKSP = 8;
	
	/**
	 * The Constant PP_CANCEL.
	 */
	public static final int PP_CANCEL = 13;
	
	/**
	 * The Constant PP_TIMEOUT.
	 */
	public static final int PP_TIMEOUT = 12;
	
	/**
	 * The Constant PP_INVCALL.
	 */
	public static final int PP_INVCALL = 10;
	
	/**
	 * The Constant PP_INVPARM.
	 */
	public static final int PP_INVPARM = 11;
	
	/**
	 * The Constant PP_ALREADYOPEN.
	 */
	public static final int PP_ALREADYOPEN = 14;
	
	/**
	 * The Constant PP_NOTOPEN.
	 */
	public static final int PP_NOTOPEN = 15;
	
	/**
	 * The Constant PP_EXECERR.
	 */
	public static final int PP_EXECERR = 16;
	
	/**
	 * The Constant PP_INVMODEL.
	 */
	public static final int PP_INVMODEL = 17;
	
	/**
	 * The Constant PP_NOFUNC.
	 */
	public static final int PP_NOFUNC = 18;

	/**
	 * The Constant PP_TABEXP.
	 */
	public static final int PP_TABEXP = 20;
	
	/**
	 * The Constant PP_TABERR.
	 */
	public static final int PP_TABERR = 21;
	
	/**
	 * The Constant PP_NOAPPLIC.
	 */
	public static final int PP_NOAPPLIC = 22;

	// port error
	/**
	 * The Constant PP_PORTERR.
	 */
	public static final int PP_PORTERR = 30;
	
	/**
	 * The Constant PP_COMMERR.
	 */
	public static final int PP_COMMERR = 31;
	
	/**
	 * The Constant PP_UNKNOWNSTAT.
	 */
	public static final int PP_UNKNOWNSTAT = 32;
	
	/**
	 * The Constant PP_RSPERR.
	 */
	public static final int PP_RSPERR = 33;
	
	/**
	 * The Constant PP_COMMTOUT.
	 */
	public static final int PP_COMMTOUT = 34;

	// execution errors
	/**
	 * The Constant PP_INTERR.
	 */
	public static final int PP_INTERR = 40;
	
	/**
	 * The Constant PP_MCDATAERR.
	 */
	public static final int PP_MCDATAERR = 41;
	
	/**
	 * The Constant PP_ERRPIN.
	 */
	public static final int PP_ERRPIN = 42;
	
	/**
	 * The Constant PP_NOCARD.
	 */
	public static final int PP_NOCARD = 43;
	
	/**
	 * The Constant PP_PINBUSY.
	 */
	public static final int PP_PINBUSY = 44;

	// SAM access error

	/**
	 * The Constant PP_SAMERR.
	 */
	public static final int PP_SAMERR = 50;
	
	/**
	 * The Constant PP_NOSAM.
	 */
	public static final int PP_NOSAM = 51;
	
	/**
	 * The Constant PP_SAMINV.
	 */
	public static final int PP_SAMINV = 52;

	// card reading error

	/**
	 * The Constant PP_DUMBCARD.
	 */
	public static final int PP_DUMBCARD = 60;
	
	/**
	 * The Constant PP_ERRCARD.
	 */
	public static final int PP_ERRCARD = 61;
	
	/**
	 * The Constant PP_CARDINV.
	 */
	public static final int PP_CARDINV = 62;
	
	/**
	 * The Constant PP_CARDBLOCKED.
	 */
	public static final int PP_CARDBLOCKED = 63;
	
	/**
	 * The Constant PP_CARDNAUTH.
	 */
	public static final int PP_CARDNAUTH = 64;
	
	/**
	 * The Constant PP_CARDEXPIRED.
	 */
	public static final int PP_CARDEXPIRED = 65;
	
	/**
	 * The Constant PP_CARDERRSTRUCT.
	 */
	public static final int PP_CARDERRSTRUCT = 66;
	
	/**
	 * The Constant PP_CARDINVALIDAT.
	 */
	public static final int PP_CARDINVALIDAT = 67;

	// card reading error (continued)

	/**
	 * The Constant PP_CARDPROBLEMS.
	 */
	public static final int PP_CARDPROBLEMS = 68; // card problems

	/**
	 * The Constant PP_CARDINVDATA.
	 */
	public static final int PP_CARDINVDATA = 69; // invalid card data

	/**
	 * The Constant PP_CARDAPPNAV.
	 */
	public static final int PP_CARDAPPNAV = 70; // no valid application found in card

	/**
	 * The Constant PP_CARDAPPNAUT.
	 */
	public static final int PP_CARDAPPNAUT = 71; // not authorized application

	/**
	 * The Constant PP_NOBALANCE.
	 */
	public static final int PP_NOBALANCE = 72;

	/**
	 * The Constant PP_LIMITEXC.
	 */
	public static final int PP_LIMITEXC = 73; // purchase limit amount exceeded

	/**
	 * The Constant PP_CARDNOTEFFECT.
	 */
	public static final int PP_CARDNOTEFFECT = 74; // Card not yet effective

	/**
	 * The Constant PP_VCINVCURR.
	 */
	public static final int PP_VCINVCURR = 75; // No applications match this currency

	/**
	 * The Constant PP_ERRFALBACK.
	 */
	public static final int PP_ERRFALBACK = 76; // Card reader failure

	// CTLS MULTIPLE CARDS
	/**
	 * The Constant PP_CTLSSMULTIPLE.
	 */
	public static final int PP_CTLSSMULTIPLE = 80; // multiple ctls cards error

	/**
	 * The Constant PP_ERRCTLSS.
	 */
	public static final int PP_ERRCTLSS = 81; // Card reader failure

	// CTLS ERROR
	/**
	 * The Constant PP_CTLSSINVALIDAT.
	 */
	public static final int PP_CTLSSINVALIDAT = 82; // invalid card data

	/**
	 * The Constant PP_CTLSSPROBLEMS.
	 */
	public static final int PP_CTLSSPROBLEMS = 83; // Cards other card problems

	/**
	 * The Constant PP_CTLSSAPPNAV.
	 */
	public static final int PP_CTLSSAPPNAV = 84; // no valid application found in card

	/**
	 * The Constant PP_CTLSSAPPNAUT.
	 */
	public static final int PP_CTLSSAPPNAUT = 85; // not authorized application

	/**
	 * The Constant PP_CTLSSEXTCVM. (external CVM required)
	 */
	public static final int PP_CTLSSEXTCVM  = 86; // external CVM required

	/**
	 * The Constant PP_CTLSFALLBACK. (fallback to contact interface)
	 */
	public static final int PP_CTLSFALLBACK = 87; // fallback to contact interface

	/**
	 * The Constant TYPE_AUTO. Selects the pinpad type automatically.
	 */
	public static final int TYPE_AUTO = 0;

	/**
	 * The Constant TYPE_APOS. Selects the APOS pinpad.
	 */
	public static final int TYPE_APOS = 1;
	
	/**
	 * The Constant TYPE_MPOS. Selects the MPOS pinpad.
	 */
	public static final int TYPE_MPOS = 2;
	

	private Map<String,Object> 	mProps;
	private PinpadCallbacks 	mCallbacks = null;
	
	/**
	 * Shared by every build() call and may be replaced by build(), so the loader in use depends on
	 * earlier calls.
	 */
	private static ServiceLoader<Pinpad> pinpadLoader = ServiceLoader.load(Pinpad.class);		

	/**
	 * Get a new instance of the {@code pinpad} interface.
	 *
	 * @param params the value for the {@code parameters}.
	 * @param callbacks the object that handles notifications of events from the pinpad..
	 * @return a new {@code pinpad} instance initialized with the {@code parameters} and the {@code handler}, or {@code null} otherwise.
	 */
	public static Pinpad build(Map<String,Object> params, PinpadCallbacks callbacks) {
	
		LOG.info("Pinpad.build(params = [{}], callbacks = [{}])", params, callbacks);

		LOG.info("Pinpad.build: ppLoader = [{}]", pinpadLoader);

		// The cast throws ClassCastException if the class-loader entry is not a ClassLoader, and
		// params must not be null since it is read before any search.
		ClassLoader cl = (ClassLoader)params.get(PARAM_CLASSLOADER);
		if ( cl != null ) {
			// A class loader passed in the parameters replaces the shared static loader, so every
			// later build() call also searches through it until another loader replaces it.
			pinpadLoader = ServiceLoader.load( Pinpad.class, cl );
			LOG.info("Pinpad.build: received ppLoader = [{}]", pinpadLoader);
		}

		Pinpad pp;
		// The first candidate whose check() succeeds is returned; later providers are never
		// initialised for this call.
		pp = getPinpadImplementation(pinpadLoader, params, callbacks);

		// retry with the default service loader
		if ( pp == null ) {
			// Fallback to the default class loader when the supplied one finds no usable
			// implementation. The static loader is switched to it only when this search also
			// fails.
			ServiceLoader<Pinpad> sl = ServiceLoader.load( Pinpad.class );
			pp = getPinpadImplementation( sl, params, callbacks );
			if (pp == null) {
				pinpadLoader = sl;
			}
		}

		if (pp != null)
			LOG.info("Pinpad.build: found {}", pp);
		else
			LOG.info("Pinpad.build: no Pinpad implementation found" );

		return pp;
	}

	/**
	 * Returns the first provider that initialises and passes check(), or null when none does. A
	 * provider that throws while initialising or checking is skipped; an exception while iterating
	 * ends the search.
	 */
	private static Pinpad getPinpadImplementation(ServiceLoader<Pinpad> sl, Map<String,Object> params, PinpadCallbacks callbacks) {

		LOG.info("Pinpad.getPinpadImplementation(params = [{}], callbacks = [{}], loader = [{}])", params, callbacks, sl);

		Pinpad pp = null;

		try {
			// Reloading clears the loader's cache so providers are instantiated afresh on each
			// search instead of reusing instances from an earlier build.
			sl.reload();

			for (Pinpad p : sl) {
				LOG.info("Pinpad.getPinpadImplementation: candidate = {}", p);

				try {
					// init() may return a different object than the provider itself; the returned
					// object is the one checked and handed back to the caller.
					Pinpad candidatePp = p.init(params, callbacks);

					LOG.info("Pinpad.getPinpadImplementation: candidate = {}, pp = {}", p, candidatePp);

					// A null from init() raises NullPointerException here, which skips this provider
					// through the catch below.
					if (candidatePp.check()) {			// returns true if pinpad device is available
						LOG.info("Pinpad.getPinpadImplementation: candidate = {}, check OK", p);
						pp = candidatePp;
						break;
					}
					else
						LOG.info("Pinpad.getPinpadImplementation: candidate = {}, check FAILED", p);
				}
				catch (Exception ex) {
					LOG.error("Pinpad.getPinpadImplementation: candidate = {}: ", p, ex);
				}
			}
		}
		catch (Exception ex) {
			LOG.error("Pinpad.getPinpadImplementation: ", ex);
		}

		LOG.info("Pinpad.getPinpadImplementation: found {}", pp);

		return pp;
	}

	/**
	 * Initialize the pinpad.
	 * Stores the parameters and the callbacks.
	 *
	 * @param params the value for the {@code parameters}.
	 * @param callbacks the object that handles notifications of events from the pinpad
	 *
	 * @return {@code this}.
	 */
	protected Pinpad init(Map<String,Object> params, PinpadCallbacks callbacks) {
		// The map is stored by reference, so later changes through setProperties() are visible to
		// the caller and to every holder of the same map.
		mProps = params;
		mCallbacks = callbacks;
		return this;
	}

	protected Map<String,Object> getProperties() {
		return mProps;
	}

	protected PinpadCallbacks getCallbacks() {
		return mCallbacks;
	}

	/**
	 * Always returns 0; fails with NullPointerException if init() has not stored a map yet.
	 */
	public int setProperties(String key, Object val) {
		mProps.put(key, val);
		return 0;
	}

	/**
	 * Returns def when the key is absent or its value is not a Boolean. A key mapped to null
	 * unboxes to a NullPointerException, which the catch does not handle.
	 */
	public boolean getPropertiesBoolean(String key, boolean def) {
		boolean val = def;
		try {
			if ( mProps.containsKey(key) ) {
				val = (Boolean)mProps.get(key);
			}
		}
		catch (ClassCastException e) {
			LOG.error("Accessing parameter '" + key + "'", e);
		}
		return val;
	}

	/**
	 * Check the availability of the {@code pinpad} device.
	 * @return {@code true} if the {@code pinpad} device is available, or {@code false}.
	 */
	public abstract boolean check();

	/**
	 * Opens / initializes the pinpad driver associated to the pinpad.
	 *
	 * @return the integer result of the operation.
	 */
	public abstract int open();

	/**
	 * Displays a message.
	 *
	 * @param parameters the parameters.
	 * @return the integer result of the operation.
	 */
	public abstract int display(String parameters);

	/**
	 * Displays a message extended, device specific, cannot be supported in all devices.
	 *
	 * @param parameters the parameters.
	 * @return the integer result of the operation.
	 */
	public abstract int displayEx(String parameters);

	/**
	 * Returns the clear PIN code from the pinpad keypad.
	 *
	 * @param parameters the parameters.
	 * @param handler the object to callback on result.
	 * @return the integer result of the operation.
	 */
	public abstract int getPIN(String parameters, PinpadOutputHandler handler);

	/**
	 * Returns the data code entered on the keypad.
	 *
	 * @param handler the object to callback on result.
	 * @return the integer result of the operation.
	 */
	public abstract int getKey(PinpadOutputHandler handler);

	/**
	 * Returns card information from the pinpad card reader.
	 *
	 * @param parameters the parameters.
	 * @param handler the object to callback on result.
	 * @return the integer result of the operation.
	 */
	public abstract int getCard(String parameters, PinpadOutputHandler handler);

	/**
	 * Resume card information from the pinpad card reader.
	 *
	 * @return the integer result of the operation.
	 */
	public abstract int resumeGetCard();

	/**
	 *
	 * @param parameters the parameters.
	 * @return the pinpad output.
	 */
	public abstract PinpadOutput getInfo(String parameters);

	/**
	 *
	 * @param parameters the parameters.
	 * @return the integer result of the operation.
	 */
	public abstract int checkEvent(String parameters, PinpadOutputHandler handler);

	/**
	 * Close the pinpad.
	 *
	 * @return the integer result of the operation.
	 */
	public abstract int close();

	/**
	 *
	 * @return the integer result of the operation.
	 */
	public abstract int tableLoadInit(String parameters);

	/**
	 *
	 * @return the integer result of the operation.
	 */
	public abstract int tableLoadRec(String parameters);

	/**
	 *
	 * @return the integer result of the operation.
	 */
	public abstract int tableLoadEnd();

	/**
	 * @param message the message displayed before closing
	 * @return the integer result of the operation.
	 */
	public abstract int close(String message);
	/**
	 *
	 * @param parameters the parameters.
	 * @return the integer result of the operation.
	 */
	public abstract int goOnChip(String parameters,PinpadOutputHandler handler);

	/**
	 *
	 * @param g1
	 * @param g2
	 * @param ctx
	 * @param handler
	 * @return the integer result of the operation.
	 */
	public abstract int goOnChip(String g1,String g2,String ctx,PinpadOutputHandler handler);

	/**
	 *
	 * @param parameters the parameters.
	 * @param handler the object to callback on result.
	 * @return the integer result of the operation.
	 */
	public abstract int chipDirect(String parameters,PinpadOutputHandler handler);

	/**
	 *
	 * @param parameters
	 * @return the pinpad output.
	 */
	public abstract PinpadOutput encryptBuffer(String parameters);

	/**
	 * @return the integer result of the operation.
	 */
	public abstract int genericCmd(String parameters,PinpadOutputHandler handler);

	/**
	 * 
	 * @param parameters
	 * @param handler
	 * @return the integer result of the operation.
	 */
    public abstract int removeCard(String parameters, PinpadOutputHandler handler);

	/**
	 * @return the pinpad output.
	 */
	public abstract PinpadOutput finishChip(String parameters);

	/**
	 * @return the pinpad output.
	 */
	public abstract PinpadOutput finishChip(String g1,String approved);

	/**
	 *
	 * @param parameters
	 * @return the pinpad output.
	 */
	public abstract PinpadOutput getDUKPT(String parameters);

	/**
	 *
	 * @param codeAndKey
	 * @return the pinpad output.
	 */
	public abstract PinpadOutput defineWKPAN(String codeAndKey);

	public abstract PinpadOutput getTimeStamp(String param);

	/**
	 * Change a parameter value.
	 * @see #open()
	 * @param param
	 * @return the integer result
	 */
	public abstract int changeParameter(String param);

	/**
	 * Used to stop blocking / non blocking APIs
	 */
	public abstract void abort();

}
