/*
 * Mutable holder for the context of one phrases analytics event: the action, the message and
 * phrase involved, and the icons. It also records where the item sat (tab, family, page, grid row
 * and column, position within a message), plus optional external data and image-span metadata.
 * Every field is public and set once by the constructor, and later code may read or overwrite them
 * directly.
 */
package com.teltevik.analytics.utils;

import com.teltevik.ITeltevikImageSpan;
import com.teltevik.IconData;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.Phrase;

import java.util.UUID;

public class ContextualEventData {

    public AnalyticsReporter.PhrasesEventAction action;
    public UUID messageId;
    public Phrase phrase;
    public IconData[] icons;
    public boolean wasUnlocked;
    public IconData previousIcon;
    public boolean isFromGenious;
    public String tabName;
    public int tabNumber;
    public String FamilyName;
    public int familyNumber;
    public int pageNumber;
    public int position;
    public int outOf;
    public int row;
    public int column;
    public int numRows;
    public int numColumns;
    public int serialNumberInMessage;
    public String externalData;
    public AnalyticsReporter.ExternalDataType externalDataType;
    public ITeltevikImageSpan.ImageSpanMetadata imageSpanMetadata;
    public int indexInMessage;

    /**
     * Assigns each argument to the field of the same name with no checks. Nulls and negative
     * numbers are stored as given, and the icons array is kept by reference, so later changes to
     * the caller's array show here.
     */
    public ContextualEventData(AnalyticsReporter.PhrasesEventAction action, UUID messageId, Phrase phrase,
                                    IconData[] icons, boolean wasUnlocked, IconData previousIcon, boolean isFromGenious, String tabName, int tabNumber,
                                    String FamilyName, int familyNumber, int pageNumber, int position, int outOf,
                                    int row, int column, int numRows, int numColumns, int serialNumberInMessage,
                                    String externalData, AnalyticsReporter.ExternalDataType externalDataType, ITeltevikImageSpan.ImageSpanMetadata imageSpanMetadata, int indexInMessage) {
        super();
        this.action = action;
        this.messageId = messageId;
        this.phrase = phrase;
        this.icons = icons;
        this.wasUnlocked = wasUnlocked;
        this.previousIcon = previousIcon;
        this.isFromGenious = isFromGenious;
        this.tabName = tabName;
        this.tabNumber = tabNumber;
        this.FamilyName = FamilyName;
        this.familyNumber = familyNumber;
        this.pageNumber = pageNumber;
        this.position = position;
        this.outOf = outOf;
        this.row = row;
        this.column = column;
        this.numRows = numRows;
        this.numColumns = numColumns;
        this.serialNumberInMessage = serialNumberInMessage;
        this.externalData = externalData;
        this.externalDataType = externalDataType;
        this.imageSpanMetadata = imageSpanMetadata;
        this.indexInMessage = indexInMessage;
    }

    /**
     * Only a positive row counts: row 1 or more gives true, while row 0 or any negative row gives
     * false.
     */
    public boolean isFromRevealMore() {
        return row > 0;
    }

}
