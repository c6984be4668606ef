package com.teltevik.quick.action;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of tabs for a phrase; nulls are dropped silently.
 */
public class SuggestionViewModel {

    private List<PhraseContextualContentViewProvider> tabs = new ArrayList<PhraseContextualContentViewProvider>();


    /**
     * Add a view to the tab list.
     * @param view the view to add.
     */
    public void addView(PhraseContextualContentViewProvider view) {
        if (view == null) return;
        tabs.add(view);
    }

    /**
     * Get the list of tabs to display for this phrase.
     * @return the tab list.
     */
    public List<PhraseContextualContentViewProvider> getTabs() {
        // Returns the live list, so callers' changes affect this model.
        return tabs;
    }
    
    
}
