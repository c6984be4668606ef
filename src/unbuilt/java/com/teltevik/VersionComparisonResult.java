/*
 * Holds an int comparison result in a public mutable field.
 */
package com.teltevik;

public class VersionComparisonResult {

	public int result = 0;

	public VersionComparisonResult(int result) {
		this.result = result;
	}
}
