/*
 * Carries one device reply as an immutable triple of command tag, integer result code and output
 * string; the tag constants name the command each reply belongs to, and implementations return
 * these objects or pass them to a result handler.
 */
package com.alnolix.lar.bc;

import java.util.Locale;

/**
 * The class PinpadOutput gathers PINPAD responses on command execution.
 * An instance of this class can be passed as an argument of
 * the {@code PinpadOutputHandler.onPinpadResult} or should be returned by method.
 */
public class PinpadOutput {
	public static final String DSP = "DSP";
	public static final String ENB = "ENB";
	public static final String OPN = "OPN";
	public static final String GPN = "GPN";
	public static final String GKY = "GKY";
	public static final String GCR = "GCR";
	public static final String GIN = "GIN";
	public static final String CLO = "CLO";
	public static final String TLI = "TLI";
	public static final String TLR = "TLR";
	public static final String TLE = "TLE";
	public static final String CHP = "CHP";
	public static final String DWK = "DWK";
	public static final String DEX = "DEX";
	public static final String GOC = "GOC";
	public static final String GDU = "GDU";
	public static final String CKE = "CKE";
	public static final String FNC = "FNC";
	public static final String GTS = "GTS";
	public static final String RMC = "RMC";
	public static final String GEN = "GEN";
	public static final String CNG = "CNG";

	private String  command;
	private int 	resultCode;
	private String 	output;

	/**
	 * With no output given, the output is the empty string rather than null, so getOutput() can be
	 * used without a null check for results built this way.
	 */
	public PinpadOutput(String command, int resultCode) {
		this(command, "", resultCode);
	}

	public PinpadOutput(String command, String outputString, int resultCode) {
		this.command 	= command;
		this.resultCode	= resultCode;
		this.output		= outputString;
	}

	public String getCommand() {
		return command;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getOutput() {
		return output;
	}

	/**
	 * Locale.US fixes how the integer result code is formatted, so the log or debug text has the
	 * same shape whatever the device's default locale.
	 */
	public String toString() {
		return String.format(
				Locale.US,
				"[command: %s, resultCode: %d, output: %s]",
				command,
				resultCode,
				output);
	}
}
