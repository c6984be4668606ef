/*
 * Gives an icon's reportable id: the Giphy id for Giphy icons, otherwise the numeric id turned
 * into a string with String.valueOf.
 */
package com.teltevik.analytics;

import com.teltevik.IconData;
import com.teltevik.data.GiphyIconData;

public class EventReporterCommonMedhods {
    public static String extractAssetId(IconData interactedAsset) {
        if(interactedAsset instanceof GiphyIconData){
            return ((GiphyIconData)interactedAsset).idInGiphy;
        }
        return String.valueOf(interactedAsset.id);
    }
}
