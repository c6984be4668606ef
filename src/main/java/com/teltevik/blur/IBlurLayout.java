/*
 * Declares a setter and getter pair for the view that sits behind a popup.
 */
package com.teltevik.blur;

import android.view.View;

public interface IBlurLayout {

    void setViewBehindPopup(View view);
    View getViewBehindPopup();

}
