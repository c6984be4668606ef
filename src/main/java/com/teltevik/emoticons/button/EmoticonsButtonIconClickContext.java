/*
 * Carries what is known about a tapped icon: the icon itself, whether it came from the recents tab
 * or is a genious icon, the tab, family and page it sat on, and its place in a grid of rows and
 * columns. All fields are public and mutable.
 */
package com.teltevik.emoticons.button;

import com.teltevik.IconData;

class EmoticonsButtonIconClickContext {
    public IconData icon;
    public boolean isFromRecentsTab;
    public boolean isGeniousIcon;
    public String tabName;
    public String familyName;
    public int pageNumber;
    public int position;
    public int outOf;
    public int row;
    public int column;
    public int numRows;
    public int numColumns;
    public int tabNumber;
    public int familyNumber;

    /**
     * Parameters give each name followed by its number (tab, tabNum, family, familyNum), which is
     * a different order from the fields, so callers must follow the signature.
     */
    public EmoticonsButtonIconClickContext(
            IconData icon, boolean isFromRecentsTab, boolean isGeniousIcon, String tab, int tabNum,
            String family, int familyNum, int pageNum, int position, int outOf,
            int row, int column, int numRows, int numColumns) {

        this.icon = icon;
        this.isFromRecentsTab = isFromRecentsTab;
        this.isGeniousIcon = isGeniousIcon;
        this.familyName = family;
        this.tabName = tab;
        this.pageNumber = pageNum;
        this.position = position;
        this.outOf = outOf;
        this.row = row;
        this.column = column;
        this.numRows = numRows;
        this.numColumns = numColumns;
        this.tabNumber = tabNum;
        this.familyNumber = familyNum;
    }
}
