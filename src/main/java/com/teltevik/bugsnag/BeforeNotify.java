package com.teltevik.bugsnag;

/**
 * Hook that runs before an error is sent, whose return value decides whether the send goes ahead.
 */
public interface BeforeNotify {

	/**
	 * Implement this to do something before we notify Bugsnag of an error
	 * @return true to continue notifying Bugsnag of this error, or false to prevent this error being sent.
	 */
	public boolean run(Error error);
	
}
