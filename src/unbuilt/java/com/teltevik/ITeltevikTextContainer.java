package com.teltevik;

import android.graphics.Point;
import android.text.Spannable;
import android.view.View;

/**
 * A view holding text in which Teltevik icons are shown.
 * 
 */
public interface ITeltevikTextContainer {
    /**
     * 
     * @return The text of the container
     */
    Spannable getText();

    /**
     * Get the positions of the text
     * 
     * @param position
     *            The position to get the point for
     * @param isTop
     *            If <code>true</code> the point of the top will be returned
     * @return The point at the the top(if isTop is true), bottom (otherwise) of the given position on the text
     */
    Point getPointOfPositionInText(int position, boolean isTop);


    /**
     * 
     * @return The view in which the text is
     */
    View getView();

    /**
     * Get the {@link TeltevikDynamicImageSpansContainer} for this text.
     * 
     * @return The dynamic image spans container of this text
     */
    TeltevikDynamicImageSpansContainer getDynamicImageSpansContainer();

    /**
     * This should be called before text is changed through the watchers
     */
    void removeTextWatchers();

    /**
     * This should be called after text is changed through the watchers
     */
    void addBackTheTextWatchers();

    /**
     * This should be called when image was successfully been loaded
     */
    void onLoadedImageSuccessfuly();

    /**
     * This should be called when image loading errored
     */
    public void onErrorLoadingImage();

    /**
     * The displayer used to show the info pop-up for icons in this container.
     */
    public IIconInfoDisplayer getIconInfoDisplayer();

    /**
     * Add a listener that will be called when text is set
     * 
     * @param textChangedListener
     */
    void registerSetTextListener(TeltevikMessageListViewItemWrapperLayout.OnSetTextListener textChangedListener);

    /**
     * Remove the listener that will be called when text is set
     * 
     * @param textChangedListener
     */
    void unregisterSetTextListener(TeltevikMessageListViewItemWrapperLayout.OnSetTextListener textChangedListener);
}
