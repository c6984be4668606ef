package com.teltevik.analytics.request;

/**
 * Sends request bodies to a remote endpoint. Implementations report failure by returning false
 * rather than throwing.
 */
public interface IRequester {
	
	/** Returns true in case of success
	 * 
	 * @param body The data to submit to the server
	 * @param url The url to submit the request to
	 * @param isAirBrake Should the request be submitted to AirBrake
	 * @return True in case of success
	 */
	boolean send(String body, String url, boolean isAirBrake);
	
	/** Returns true in case of success
	 * 
	 * @param json The json to submit to S3
	 * @param url The url to submit the request to
	 * @return True in case of success
	 */
	boolean sendAmazonS3(String json, String url);
	
}
