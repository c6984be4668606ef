/*
 * An ImageView whose constructors act only in a layout editor preview (isInEditMode), where they
 * show the teltevik_ebp_icons_button drawable; at run time they set no image.
 */
package com.teltevik;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TeltevikEmoticonsOnDemandButton extends ImageView {

    public TeltevikEmoticonsOnDemandButton(final Context context) {
        // Delegates with a null attribute set, so the two-argument constructor handles the preview
        // image.
        this(context, null);
    }

    public TeltevikEmoticonsOnDemandButton(final Context context,
                                          final AttributeSet attributeSet) {
        super(context, attributeSet);

        if (isInEditMode()) {
            setImageResource(R.drawable.teltevik_ebp_icons_button);
            return;
        }

    }

    public TeltevikEmoticonsOnDemandButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);


        if (isInEditMode()) {
            setImageResource(R.drawable.teltevik_ebp_icons_button);
            return;
        }
    }

}
