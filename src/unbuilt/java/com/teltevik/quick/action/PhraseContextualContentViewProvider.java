package com.teltevik.quick.action;

import android.content.Context;

import com.teltevik.AssetType;

/**
 * Builds one popup tab; subclasses pair a view with the asset type it shows.
 */
public abstract class PhraseContextualContentViewProvider {
	protected Context context;
	protected ContextualPopupCreationContext popupCreationContext;
	
    public PhraseContextualContentViewProvider(ContextualPopupCreationContext popupCreationContext, Context context) {
        this.context = context;
        this.popupCreationContext = popupCreationContext;

    }

    /**
     * Retrieve a view which will be displayed as a tab.
     * @return the view which will be displayed.
     */
    public abstract ITeltevikPopupView getView();  

    /**
     * Get the type of asset provided by this {@link PhraseContextualContentViewProvider}
     * @return the asset type
     */
    public abstract AssetType getAssetType();
    
}
