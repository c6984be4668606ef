package com.teltevik;

/**
 * A span to be attached to an existing Teltevik Icon, so that when the icon is touched an infoView is shown
 * 
 */
public interface ITeltevikIconInfoSpan {
    /**
     * Called when the wrapping 'icon' was touched on the {@link ITeltevikTextContainer}
     * 
     * @param container
     *            The container on which the icon was touched
     * @param eventTime
     *            the time of start of the event that made this icon show pop-up info, or -1 if that is irrelevant
     */
    public void onClick(ITeltevikTextContainer container, long eventTime);

    /**
     * Records when the info pop-up was dismissed.
     */
    public void setDismissEventTime(long time);

}
