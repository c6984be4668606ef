/*
 * Callback that receives a view once its initialization has finished.
 */
package com.teltevik.contextual;

import android.view.View;

public interface OnInitializationDoneListener {

	public void onInitializationDone(View initializedView);
}
