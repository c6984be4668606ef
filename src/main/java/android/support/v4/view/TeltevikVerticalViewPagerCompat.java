/*
 * Registers a data-set observer on a pager adapter, logging instead of throwing any exception that
 * registration raises.
 */
package android.support.v4.view;

import android.database.DataSetObserver;

import com.teltevik.Log;

public final class TeltevikVerticalViewPagerCompat {
	private static final String TAG = "TeltevikVerticalViewPagerCompat";

	private TeltevikVerticalViewPagerCompat() {

	}

	public static void setDataSetObserver(PagerAdapter adapter, DataSetObserver dataSetObserver) {
		// Failures are caught and logged, so callers get no signal that the observer may not be
		// registered.
		try {
			adapter.registerDataSetObserver(dataSetObserver);
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught Exception in onClick", ex);
		}

	}
}
