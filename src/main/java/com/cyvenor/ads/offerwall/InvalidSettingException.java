package com.cyvenor.ads.offerwall;

/**
 *
 * This Exception will be raised if there is an issue with the settings in the device.
 *
 */
public class InvalidSettingException extends Exception {
	/**
	 * Checked exception, thrown by checkSettings for a missing INTERNET permission or emulator use
	 * outside test mode.
	 */
	private static final long serialVersionUID = 1L;
	public InvalidSettingException() { super(); }
	public InvalidSettingException(String message) { super(message); }
	public InvalidSettingException(Throwable cause) { super(cause); }
	public InvalidSettingException(String message, Throwable cause) { super(message, cause); }
}
