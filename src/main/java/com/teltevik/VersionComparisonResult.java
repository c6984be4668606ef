/*
 * Mutable pair of ints, a comparison result and a change depth, set at construction.
 */
package com.teltevik;

public class VersionComparisonResult {
	public int result;

	public int depthOfChange;

	public VersionComparisonResult(int result,
			int depthOfChange) {
		this.result = result;
		this.depthOfChange = depthOfChange;
	}
}
