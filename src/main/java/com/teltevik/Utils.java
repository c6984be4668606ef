package com.teltevik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Spanned;

/**
 * Small helpers shared by the SDK: version strings, platform checks, connectivity and span ranges.
 */
public class Utils {

	/**
	 * Compares two dotted version strings ("1.72", "2.6.1") part by part as numbers.
	 * The result is -1, 0 or 1 as first is lower than, equal to or higher than second; depthOfChange
	 * is the index of the first part that differs (0 for a major version), -1 when they are equal.
	 * A missing part counts as 0.
	 * @throws IllegalArgumentException when either string is not a dotted list of numbers
	 */
	public static VersionComparisonResult compareVersionStrings(String first, String second) {
		int[] a = parseVersion(first);
		int[] b = parseVersion(second);
		// Parts are compared as numbers, not as text. "1.72" against "1.8" gives 1 at depth 1,
		// because 72 > 8. "2.6" against "2.6.0" gives 0.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? a[i] : 0;
			int y = i < b.length ? b[i] : 0;
			if (x != y) {
				// In "2.6" against "2.6.1", the missing third part counts as 0, so the result is
				// -1 with depth 2.
				return new VersionComparisonResult(x < y ? -1 : 1, i);
			}
		}
		return new VersionComparisonResult(0, -1);
	}

	private static int[] parseVersion(String version) {
		// The pattern rejects empty strings, signs, spaces inside the string and "1..2". Leading
		// and trailing spaces are allowed.
		if (version == null || !version.trim().matches("\\d+(\\.\\d+)*")) {
			throw new IllegalArgumentException("Illegal version string: " + version);
		}
		String[] parts = version.trim().split("\\.");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// A part above Integer.MAX_VALUE throws NumberFormatException, which is an
			// IllegalArgumentException as documented.
			result[i] = Integer.parseInt(parts[i]);
		}
		return result;
	}

	public static boolean isAndroidVersionAtLeast(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	/**
	 * The mode the SDK's shared preferences are opened with. They are shared between the app and the
	 * sync service, so multi-process mode is asked for where the platform has it.
	 */
	@SuppressWarnings("deprecation")
	public static int getSharedPreferencesFlags() {
		// MODE_MULTI_PROCESS exists from API 11.
		return isAndroidVersionAtLeast(11) ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
	}

	/**
	 * @return the name of the connected network interface (such as "WIFI" or "MOBILE"), or null when
	 * there is no connection.
	 */
	public static String isInternetAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return (info != null && info.isConnected()) ? info.getTypeName() : null;
	}

	public static boolean isStringEmpty(String string) {
		// A string holding only whitespace also counts as empty.
		return string == null || string.trim().length() == 0;
	}

	/**
	 * Puts a {start, end} pair in order, so that startEnd[0] <= startEnd[1].
	 */
	public static void setMaxMinStartEnd(int[] startEnd) {
		// For example, {7, 3} becomes {3, 7}. An already ordered pair is left as it is.
		if (startEnd[0] > startEnd[1]) {
			int start = startEnd[1];
			startEnd[1] = startEnd[0];
			startEnd[0] = start;
		}
	}

	/**
	 * @return true when the span lies outside the range [start, end] but touches one of its edges.
	 */
	public static boolean isSpanAdjacentToRange(Spanned text, int start, int end, Object span) {
		int spanStart = text.getSpanStart(span);
		int spanEnd = text.getSpanEnd(span);
		// When start == end, a span touching that offset from either side matches.
		return spanEnd == start || spanStart == end;
	}
}
