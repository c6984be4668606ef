package com.teltevik.service.helper;

/**
 * One entry of the assets file: where an icon file is downloaded from and the MD5 it must have.
 */
public class FileWithMd5 {
	private final String mUrl;
	private final String mMd5;

	/**
	 * Both values are kept as read from the assets file and are not checked here.
	 */
	public FileWithMd5(String url, String md5) {
		mUrl = url;
		mMd5 = md5;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getMd5() {
		return mMd5;
	}
}
