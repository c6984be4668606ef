/*
 * One resolved asset: its icon data and a low-quality URL.
 */
package com.teltevik.data;

import com.teltevik.IconData;

public interface ITeltevikAssetInfo {
    IconData getIconData();
    String getLowQualityUrl();
}
