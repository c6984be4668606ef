/*
 * Declares the verbosity levels passed with analytics events and error reports.
 */
package com.teltevik.data;

public class TeltevikConfiguration {
	public enum Verbosity {
		Verbose,
		Debug,
		Statistical,
		Info,
		Warning,
		Error,
		Billing,
		Off
	}
}
