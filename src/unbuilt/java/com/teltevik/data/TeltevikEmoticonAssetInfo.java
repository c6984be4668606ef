/*
 * Asset info for an emoticon icon; its low-quality URL is looked up from the current private
 * config on each call, so a replaced config is picked up.
 */
package com.teltevik.data;

import com.teltevik.IconData;

public class TeltevikEmoticonAssetInfo implements ITeltevikAssetInfo {

    private IconData icon;

    public TeltevikEmoticonAssetInfo(IconData icon) {
        this.icon = icon;
    }

    @Override
    public String getLowQualityUrl() {
        return TeltevikPrivateConfig.getInstance().getIconUrl(icon, false, false);
    }

    @Override
    public IconData getIconData() {
        return icon;
    }
}
