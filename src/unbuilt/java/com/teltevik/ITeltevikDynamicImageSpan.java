package com.teltevik;

/**
 * Defines how a dynamic image span should behave
 * 
 */
public interface ITeltevikDynamicImageSpan extends ITeltevikImageSpan {

    /**
     * Called when the view holding the span is detached from its window
     */
    public void onDetachedFromWindowCalled();

    /**
     * Called when the view holding the span was laid out
     */
    public void onLayoutCalled();

    /**
     * Called when the span was added to a container.
     * 
     * @param container
     *            The container into which the image was added
     */
    public void onAddedToContainer(TeltevikDynamicImageSpansContainer container);


    /**
     * Called when the span was removed from a container.
     * 
     * @param container
     *            The Container from which the image was removed
     */
    public void onRemovedFromContainer(TeltevikDynamicImageSpansContainer container);

    /**
     * Listener notified when a dynamic image span needs to be redrawn.
     * 
     */
    public interface InvalidateListener {

        /**
         * Called when the image span asks for invalidation.
         * 
         * @param imageSpan
         *            The image span which requested the invalidation
         */
        public void invalidate(ITeltevikDynamicImageSpan imageSpan);

        /**
         * Called when the image span is drawn.
         */
        public void onDraw();

    }



}
