/*
 * Unchecked, so code anywhere can throw it without declaring it, and its fixed message tells
 * developers where to call Teltevik.init().
 */
package com.teltevik;

/**
 * Thrown when Teltevik code runs before Teltevik.init().
 */
public class TeltevikNotInitializedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TeltevikNotInitializedException() {

		super("Teltevik code called before Teltevik.init() was called. " +
	"You must call Teltevik.init() in the onCreate() method of all entry point activities. See Teltevik documentation for help");
	}

}
