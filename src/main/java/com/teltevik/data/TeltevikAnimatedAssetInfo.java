/*
 * Holds the data for one animated gif asset: pixel sizes and URLs for a low-quality rendition, a
 * high-quality rendition and a still image, plus an id, a JSON object and its IconData. Only the
 * icon data is given at construction; everything else is filled in through setters afterwards.
 * Through the ITeltevikAssetInfo methods, callers get the icon data and a low-quality URL, which
 * here is the low-quality animated gif URL.
 */
package com.teltevik.data;

import com.teltevik.IconData;

import org.json.JSONObject;

public class TeltevikAnimatedAssetInfo implements ITeltevikAssetInfo {
	/**
	 * Package-private sizes with no range checks; each stays 0 until its setter runs.
	 */
	int lowWidth;
	int lowHeight;
	int highWidth;
	int highHeight;
    private int stillHeight;
    private int stillWidth;
    /**
     * Only stored and returned through setJson and getJson; nothing else in this class reads it.
     */
    private JSONObject json;
    private String id;
    public IconData iconData;
	
	String lowQualityAnimatedGifUrl;
	String highQualityAnimatedGifUrl;
    String stillUrl;

    /**
     * Only the icon data is set here, so the URLs and id start as null and the sizes as 0.
     */
    public TeltevikAnimatedAssetInfo(IconData iconData) {
        this.iconData = iconData;
    }
	
	public int getLowWidth() {
		return lowWidth;
	}
	public void setLowWidth(int lowWidth) {
		this.lowWidth = lowWidth;
	}
	public int getLowHeight() {
		return lowHeight;
	}
	public void setLowHeight(int lowHeight) {
		this.lowHeight = lowHeight;
	}
	public int getHighWidth() {
		return highWidth;
	}
	public void setHighWidth(int highWidth) {
		this.highWidth = highWidth;
	}
	public int getHighHeight() {
		return highHeight;
	}
	public void setHighHeight(int highHeight) {
		this.highHeight = highHeight;
	}
	public String getLowQualityAnimatedGifUrl() {
		return lowQualityAnimatedGifUrl;
	}
	public void setLowQualityAnimatedGifUrl(String lowQualityAnimatedGifUrl) {
		this.lowQualityAnimatedGifUrl = lowQualityAnimatedGifUrl;
	}
	public String getHighQualityAnimatedGifUrl() {
		return highQualityAnimatedGifUrl;
	}
	public void setHighQualityAnimatedGifUrl(String highQualityAnimatedGifUrl) {
		this.highQualityAnimatedGifUrl = highQualityAnimatedGifUrl;
	}

    public String getStillUrl() {
        return stillUrl;
    }

    public void setStillUrl(String stillUrl) {
        this.stillUrl = stillUrl;

    }
    public void setStillHeight(int stillHeight) {
        this.stillHeight = stillHeight;
    }

    public void setStillWidth(int stillWidth) {
        this.stillWidth = stillWidth;
    }

    public int getStillHeight() {
        return stillHeight;
    }

    public int getStillWidth() {
        return stillWidth;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

    /**
     * The interface's low-quality URL is the low-quality animated gif URL, so it is null until
     * setLowQualityAnimatedGifUrl has been called.
     */
    @Override
    public String getLowQualityUrl() {
        return getLowQualityAnimatedGifUrl();
    }

    @Override
    public IconData getIconData() {
        return iconData;
    }


}
