package com.teltevik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view used as the Teltevik emoticons on demand button. In the layout editor it shows
 * the button image.
 */
public class TeltevikEmoticonsOnDemandButton extends ImageView
{

    /**
     * The one-argument constructor delegates with null attributes.
     */
    public TeltevikEmoticonsOnDemandButton(Context context)
    {
        //This one will be called only when creating the button in code.
        this(context, null);
    }

    public TeltevikEmoticonsOnDemandButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The image is set only in the layout editor; at runtime it comes from elsewhere.
        if (isInEditMode())
        {
            setImageResource(R.drawable.teltevik_ebp_icons_button);
        }
    }

    @SuppressLint("NewApi")
    public TeltevikEmoticonsOnDemandButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if (isInEditMode())
        {
            setImageResource(R.drawable.teltevik_ebp_icons_button);
        }
    }
}
