/*
 * Downloads a JSON document in the background and saves it to a file only when its "version" field
 * parses and differs from the caller's current version. doInBackground calls the retry loop in
 * getJsonString, which builds a fresh HttpRequestPreperationParams for each of up to ten attempts
 * and passes it to the HttpURLConnection path or the Apache HttpClient path, depending on API
 * level. Those paths fill in the response code, headers, charset, ETag and body stream, and the
 * loop reads the stream into a string. The current ETag goes out as If-None-Match, so the server
 * may answer 304, which the loop turns into the marker string "304". The new ETag reaches
 * doInBackground through the mNewEtag field, and the outcome comes back as a map of status, update
 * flag, version and ETag.
 */
package com.teltevik.service.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.provider.Settings;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.Installation;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.service.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no inputs and yields a map keyed by the public *_KEY constants. AsyncTask can execute only
 * once, so each download needs a new instance.
 */
public class DownloadJSONFileTask extends AsyncTask<Void, Void, Map<String,Object>> {
	private final static String TAG = "DownloadJSONFileTask";
	
	private String mUrl;
	/**
	 * Full target path, built from the directory and file name joined by a slash.
	 */
	private String mDestFile;
	private String mCurrentVersion;
	/**
	 * Sent as If-None-Match on every attempt, and returned unchanged in the result unless a new
	 * file is saved.
	 */
	private String mCurrentEtag;
	/**
	 * Set by the retry loop after a successful 200 read, or empty when that response had no ETag
	 * header; doInBackground copies it into the result only after the file is saved.
	 */
	private String mNewEtag = "";
	private Context mContext;
	
	/**
	 * A missing field makes getString throw JSONException, which ends the task with a failed
	 * status.
	 */
	private final static String JSON_VERSION_KEY = "version";
	
	/**
	 * STATUS_KEY says whether the check finished; NEED_TO_UPDATE_KEY says whether a new file was
	 * written.
	 */
	public static final String STATUS_KEY = "status";
	public static final String NEED_TO_UPDATE_KEY = "need_to_upadte";
	public static final String VERSION_KEY = "version";
	public static final String ETAG_KEY = "etag";
	
	/**
	 * Reported as osName in the User-Agent string.
	 */
	public static final String ANDROID = "Android";
			
	public DownloadJSONFileTask (Context context, String jsonUrl, String destFileDir, 
			String destFileName, String currentVersion, String currentEtag) throws IOException{
		mUrl = jsonUrl;
		mDestFile = destFileDir + "/" + destFileName;
		mCurrentVersion = currentVersion;
		mCurrentEtag = currentEtag;
		mContext = context;
		
		// Creates the destination directory before the task runs, so a directory that cannot be
		// made reaches the caller as an IOException.
		File destDirFile = new File(destFileDir);
		if(!destDirFile.exists()){
			if(!destDirFile.mkdirs()) {
				throw new IOException("Could not create dest dir for Json file: " + destDirFile.getAbsolutePath());
			}
			
			Log.i(TAG, "Created dest dir for json file: " + destDirFile.getAbsolutePath());
		}
	}
	
	@Override
	protected Map<String, Object> doInBackground(Void... __) {
		// The defaults describe the "nothing changed" outcome: status false, no update, and the
		// caller's own version and ETag echoed back. Every early return leaves these values in
		// place.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put(STATUS_KEY, false); // default result
		resultMap.put(NEED_TO_UPDATE_KEY, false);
		resultMap.put(VERSION_KEY, mCurrentVersion);
		resultMap.put(ETAG_KEY, mCurrentEtag);
		try {
			String jsonString = null ;
			try{
				 // Only exceptions from the loop as a whole end up here. Failures inside single
				 // attempts are caught in the loop and are retried.
				 jsonString = getJsonString();
			} catch (Exception e){
				Log.e(true, TAG, "Error downloading Json " + mUrl, e);
				return resultMap; // Return status as false
			}
			
			// Null means all ten attempts failed before any body was read.
			if (jsonString == null){
				Log.e(false, TAG, "Returning empty result map cause received a null Json string for Url: " + mUrl);
				return resultMap; // Return status as false
			}
						
			// The loop keeps the last value it read, so this is reached when attempts ran out
			// after some attempt read an empty body.
			if (jsonString.equals("")){
				Log.e(true, TAG, "Returning empty result map cause received an empty Json string for Url: " + mUrl);
				return resultMap; // Return status as false
			}
			
			// Status true with NEED_TO_UPDATE false tells the caller that its file and ETag are
			// still current.
			if (jsonString.equals("304")){
				Log.v(TAG, "Received empty response from server, so has the same version. Returning result that doesn't need update");
				resultMap.put(STATUS_KEY, true);
				return resultMap;
			}
			
						
			
			// Extract version and compare with the current version
			String newVersion = mCurrentVersion;
			try{
				JSONObject json = new JSONObject(jsonString);
				newVersion = json.getString(JSON_VERSION_KEY);
				
				Log.v(TAG, "Comparing Json versions. Existing: " + mCurrentVersion + ". New: " +  newVersion );
				
				// Plain string comparison, so "2" and "2.0" count as different and any change of
				// the field triggers a save. getString returns a numeric version in its string
				// form.
				if(newVersion.equals(mCurrentVersion)){
					resultMap.put(STATUS_KEY, true);
					Log.i(TAG, "Downloaded Json with current version so returning result map saying no need to update. " +
							" Json Url: "+ mUrl) ;
					return resultMap;
				} else {
					Log.v(TAG, "Versions not the same, so need to update");
				}
			} catch (JSONException e){
				Log.e(true, TAG, "Bad Json string " + jsonString , e);
				return resultMap; // Return status as false
			}
			

			File dest = new File(mDestFile);
			// Writes the raw downloaded text as received. The returned boolean decides between
			// success and a failed status.
			boolean saveResult = FileUtils.saveDataToFile(dest, jsonString);
			
			// Only here do the version and ETag in the result change, so a caller that stores them
			// stays in step with the file on disk.
			if (saveResult) {
				resultMap.put(STATUS_KEY, true); // File was updated
				resultMap.put(NEED_TO_UPDATE_KEY, true);
				resultMap.put(VERSION_KEY, newVersion);
				resultMap.put(ETAG_KEY, mNewEtag);

				Log.i(TAG, "Saved Json from Url: " + mUrl + " to file: " + mDestFile);

			} else {
				// Status stays false and the old version and ETag are returned.
				Log.e(false, TAG, "Save Json failed from Url: " + mUrl + " to file: " + mDestFile);
			}
		} catch (Exception e){
			Log.e(true, TAG, "Encountered and unexpected error while downloading a Json file: " + 
					mUrl + " to location on device: " + mDestFile, e);
		}
		
		
		return resultMap;
	}
	
	/**
	 * Per-attempt state shared by the retry loop, the two request methods and the finally block
	 * that closes streams. Each attempt gets a new instance that carries over only the user agent,
	 * the attempt number and the unzip-failure flag.
	 */
	private class HttpRequestPreperationParams{
		public HttpClient httpClient = null;
		public String responseHeaders = null;
		/**
		 * -1 means unknown.
		 */
		public long responseContentLength = -1;
		public boolean isContentGziped = false;
		public String responseStatusLine = null;
		/**
		 * inputStream is the raw entity stream and is set only on the Apache path.
		 * deflatedInputream is the stream that gets read: the gzip wrapper when gzipped, otherwise
		 * the raw stream or the HttpURLConnection stream.
		 */
		public InputStream inputStream = null;
		public InputStream deflatedInputream = null;
		public HttpURLConnection urlConnection = null;
		public String contentType = null;
		/**
		 * -1 means no status was read. The loop treats any value other than 200 or 304 as an
		 * error.
		 */
		public int responseCode = -1;
		public String contentEncoding = null;
		/**
		 * Used when Content-Type carries no charset parameter.
		 */
		public String responseCharset = "UTF-8";
		public String requestCharset = "UTF-8";
		public String userAgent;
		public String responseError = null;
		/**
		 * Once true it is copied into every later attempt's params.
		 */
		public boolean encounteredErrorCreatingZipStream = false;
		public int retryNumber = 0;
		public String responseEtag = null;
		
		public HttpRequestPreperationParams(String userAgent, int retryNumber, boolean encounteredErrorCreatingZipStream) {
			this.userAgent = userAgent;
			this.retryNumber = retryNumber;
			this.encounteredErrorCreatingZipStream = encounteredErrorCreatingZipStream;
		}
	}

	/**
	 * Makes attempts numbered 1 to 10 and sleeps 2.5 s after each failed one, including the last.
	 * Ten failures therefore spend 25 s sleeping before null or the last read value is returned.
	 */
	@SuppressLint("NewApi")
	private String getJsonString(){
		// try to download the data 10 times (meaning 1 try and 9 retries)
		// The retry number starts at 1
		int NUMBER_OF_RETRIES = 10;
		String jsonString = null;
		int numOfRetries = 1;
		String userAgent = createUserAgentString();
		// Retry number 0 here only supplies the false unzip flag that the first attempt copies.
		HttpRequestPreperationParams params = new HttpRequestPreperationParams(userAgent, 0, false);
		
		while (NUMBER_OF_RETRIES >= numOfRetries){
		
			try{

				Log.i(TAG, "Downloading JSON file: " + mUrl + ". Retry number: " + numOfRetries + " out of possible " + NUMBER_OF_RETRIES );
				long startTime = System.currentTimeMillis();
				
				// Only encounteredErrorCreatingZipStream is carried forward. After one failed body
				// setup, attempts 3, 6 and 9 switch to asking for non-gzipped content.
				params = new HttpRequestPreperationParams(userAgent, numOfRetries, params.encounteredErrorCreatingZipStream);
				
				// API 9 and above use HttpURLConnection; older versions use the Apache client.
				if (Utils.isAndroidVersionAtLeast(9))
					performHttpUrlRequest(params);
				else
					performHttpClientRequest(params);
				
				String responseParams = createResponseParamsString(params);
				Log.v(TAG, "Response: " + responseParams);

				// Checked before the 200 test, so Not Modified returns at once with no retry and
				// no body read.
				if (params.responseCode == 304) {
					Log.i(TAG, "Received 304 from server");
					return "304";
				}
				
				// Other codes become an IOException and are retried like network errors; a 404,
				// for example, is requested ten times.
				if (params.responseCode != 200) {
					throw new IOException("Received response code which is not 200. params are: " + responseParams);
				}
				
				// charset is given in content-type like this: text/html; charset=utf-8
				jsonString = getJsonString(params.deflatedInputream, params.responseCharset);
				
				if(jsonString.equals("")){
					throw new IOException("Received empty Json string: " + jsonString + ". Response params: " + responseParams);
				}
				
				// The ETag is recorded only after a successful, non-empty read.
				mNewEtag = params.responseEtag == null ? "" : params.responseEtag;				

				AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime, "Performance", "Download Json and Read Response Time", 
						String.valueOf(jsonString.length()), TAG, "number of chars");
				
				
				// Returning inside try still runs the finally block, which closes this attempt's
				// streams and connection.
				return jsonString; // if we got here, the string was correctly download. BREAK OUT!
			} catch(MalformedURLException e){
				Log.e(true,  TAG, "Malformed URL: " + mUrl + " Retry number: " + numOfRetries +
						" out of: "+ NUMBER_OF_RETRIES, e);
			} catch (ProtocolException e) {
				Log.e(true, TAG, "Protocol Exception for url: " + mUrl + " Retry number: " + numOfRetries + 
						" out of: "+ NUMBER_OF_RETRIES, e);
			} catch (IOException e){ // could not read from server, not sure of reason
				// A non-null result selects the reported warning with response details; without a
				// network, only the lighter warning is logged.
				String networkInterface = Utils.isInternetAvailable(mContext);
				if (networkInterface != null){
					String responseParams = createResponseParamsString(params);					
					Log.w(true, TAG, "IO Exception on URL " + mUrl + " Retry number: " + numOfRetries + 
							" out of: "+ NUMBER_OF_RETRIES + " Network interface: " + networkInterface + "Response params: " + responseParams, e);
				} else { // if there's no network connection, don't report the error, since this is expected 
					Log.w(false, TAG, "IO Exception, but there is no internet connection, so that's expected. URL: " + mUrl + " Retry number: " + numOfRetries + 
							" out of: "+ NUMBER_OF_RETRIES, e);
				}
			} catch (IllegalArgumentException e){ // e.g. null entity from the HTTP client
				Log.e(true,  TAG, "Illegal arg Exception on URL " + mUrl + " Retry number: " + numOfRetries + 
						" out of: "+ NUMBER_OF_RETRIES, e);
			} finally{
				if (params.deflatedInputream != null){
					try{
						params.deflatedInputream.close();
					} catch (IOException e) {
						Log.e(true, TAG, "Error while closing the deflated input string. is content zipped = " 
									+ params.isContentGziped, e);
					}
				}

				if (params.isContentGziped && params.inputStream != null) {
					try {
						params.inputStream.close();
					} catch (IOException e) {
						Log.e(true, TAG,
								"Error while closing the input string. is content zipped = " + params.isContentGziped, e);
					}
				}

				// Only AndroidHttpClient has close(), so a DefaultHttpClient used below API 8 is
				// not closed here.
				if (params.httpClient != null && params.httpClient instanceof AndroidHttpClient) {
					((AndroidHttpClient) params.httpClient).close();
				}
				
				if (params.urlConnection != null) {
					try{
						params.urlConnection.disconnect();
					} catch (Exception e) {
						Log.e(true, TAG, "Error while disconnection HttpUrlConnection", e);
					}
				}
				
			}
			
			numOfRetries++;
			
			// Sleep for 2.5 seconds and re-try
			try {
				// An interrupt is only logged, and the loop goes on to the next attempt.
				Thread.sleep(2500);
			} catch (InterruptedException ie) {
				Log.w(true, TAG, "Thread interrupted while waiting for next retry downloading Json: "+
						mUrl, ie);
			}

		} // while NUMBER_OF_RETRIES >= numOfRetries
		
		// Reached only after all ten attempts fail. Returns the last string read, or null if no
		// attempt got that far.
		return jsonString;
		
	}
	
	private String getJsonString(InputStream is, String charset) throws IOException {
	    byte[] response = readFully(is);
	    return new String(response, charset);
	}

	/**
	 * Reads to end of stream in 1 KB chunks with no size limit. It does not close the stream; the
	 * caller does.
	 */
	private byte[] readFully(InputStream in) throws IOException {
		 
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte[] buffer = new byte[1024];
	    int count;
	    while ((count = in.read(buffer)) != -1) {
	        out.write(buffer, 0, count);
	    }
	    return out.toByteArray();
	}
	
	/**
	 * Fills params from an HttpURLConnection. On a non-200 code it returns without opening the
	 * body, and the caller then handles 304 or throws.
	 */
	private void performHttpUrlRequest(HttpRequestPreperationParams params) throws IOException{
		// A JVM-wide system property, so it applies to every later connection in the process.
		System.setProperty("http.keepAlive", "false");

		URL url = new URL(mUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		params.urlConnection = urlConnection;
		urlConnection.setRequestProperty("Accept-Charset", params.requestCharset);
		
		// True on attempts 3, 6 and 9 after an earlier body-stream failure.
		if (shouldRequestNonZippedContent(params.retryNumber, params.encounteredErrorCreatingZipStream)) {
			// Unzipping the content failed before, so ask the server for non-zipped content
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
		}
		urlConnection.setRequestProperty("User-Agent", params.userAgent);
		// Lets the server answer 304 when the caller's copy is still current.
		urlConnection.setRequestProperty("If-None-Match", mCurrentEtag);
		// 15 s each for reading and connecting.
		urlConnection.setReadTimeout(15000);// milliseconds
		urlConnection.setConnectTimeout(15000);// milliseconds
		// A static setting that applies to every HttpURLConnection, not just this one.
		HttpURLConnection.setFollowRedirects(true);
		
		if (Utils.isAndroidVersionAtLeast(8)) {
 			urlConnection.setRequestProperty("Connection", "Keep-Alive");
 		} else {
 			System.setProperty("http.keepAlive","false");
 		}
		
		
		try {
			long startTime = System.currentTimeMillis();
			// The timing reported covers connect only, with the declared content length as its
			// label.
			urlConnection.connect();
			String entityContentLength = "-1";
			try {
				entityContentLength = String.valueOf(urlConnection.getContentLength());
			} catch (Exception e) {
				Log.i(TAG, "Caught Exception while getting entity for logging: " + e.getStackTrace());
			}
			AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime, 
					"Performance", "Download Json Time", entityContentLength, TAG, "number of chars");
			params.responseCode = urlConnection.getResponseCode();
			// Returning from inside try still runs the finally block, which records headers and
			// the error body for logging.
			if (params.responseCode != HttpURLConnection.HTTP_OK) {
				return;
			}
			
			try{			
				// Any IOException while opening the body sets the flag, not only gzip errors, so
				// later attempts may ask for identity encoding.
				params.deflatedInputream = urlConnection.getInputStream();
			} catch (IOException e){
				params.encounteredErrorCreatingZipStream = true;
				throw e;
			}
		} finally{
			try {
				if (urlConnection.getHeaderFields() != null && urlConnection.getHeaderFields().entrySet() != null) {
					StringBuilder responseHeadersSb = new StringBuilder();
					for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
						responseHeadersSb.append("\n" + entry.getKey() + ":" + entry.getValue());							
					}
					params.responseHeaders = responseHeadersSb.toString();
				}
				
				params.responseStatusLine = urlConnection.getHeaderField(0);
				params.contentEncoding = urlConnection.getContentEncoding();
				// example for content type: Content-Type: text/html; charset=utf-8
				params.contentType = urlConnection.getContentType();
				params.responseContentLength = urlConnection.getContentLength();
				// Order matters: charset parsing needs contentType and gzip detection needs
				// contentEncoding, both set just above.
				populateResponseCharset(params);
				populateIsContentGzipped(params);
				params.responseEtag = urlConnection.getHeaderField("ETag");
			} catch (Exception e){
				Log.e(true, TAG, "Error while getting response params", e);
			}
			
			try {
				// getErrorStream may be null; populateResponseError ignores a null stream.
				InputStream errorStream = urlConnection.getErrorStream();
				populateResponseError(params, errorStream);
			} catch (Exception e) {
				Log.e(true, TAG, "Error while getting response error", e);
			}
		}
		
	}

	/**
	 * The Apache path: it sends a GET, copies status, headers, ETag and charset into params, and
	 * opens the body, wrapping it in gzip when Content-Encoding says so.
	 */
	@SuppressLint("NewApi")
	private void performHttpClientRequest(HttpRequestPreperationParams params) throws IllegalStateException, IOException {
						
		HttpClient httpClient = null;
		// API 8 gets AndroidHttpClient with the user agent; older versions get DefaultHttpClient
		// with the agent set on its params.
		if (Utils.isAndroidVersionAtLeast(8)) {
			httpClient = AndroidHttpClient.newInstance(params.userAgent);
		} else {
			httpClient = new DefaultHttpClient();
			HttpProtocolParams.setUserAgent(httpClient.getParams(), params.userAgent);
		}
		
		// 15 s each for waiting on the connection pool, for socket reads and for connecting.
		ConnManagerParams.setTimeout(httpClient.getParams(), 15000);// milliseconds
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000); //milliseconds
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);//milliseconds
		HttpClientParams.setRedirecting(httpClient.getParams(), true);
		params.httpClient = httpClient;
		
		System.setProperty("http.keepAlive","false");
		
		
		HttpGet request=new HttpGet(mUrl);
		// Attempts 3, 6 and 9 after a body failure add no gzip header. Otherwise gzip is
		// requested, through AndroidHttpClient's helper on API 8 and above.
		if (shouldRequestNonZippedContent(params.retryNumber, params.encounteredErrorCreatingZipStream)) {
			// Unzipping the content failed before, so ask the server for non-zipped content
			request.removeHeaders("Accept-Encoding");
			Log.w(true, TAG, "Requesting non zipped content. Retry number: " + params.retryNumber);
		} else if(Utils.isAndroidVersionAtLeast(8)){
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
		} else{
			request.setHeader("Accept-Encoding","gzip");
		}
		
		request.setHeader("Accept-Charset", params.requestCharset);		
		request.setHeader("If-None-Match", mCurrentEtag);
				
		HttpResponse httpResponse = null;
		if (Utils.isAndroidVersionAtLeast(11)) {
			throw new IOException("Using apache client for API version >= 9");
		}
		// Registers a custom https scheme on this client before executing.
		workAroundReverseDnsBugInHoneycombAndEarlier(httpClient);
		long startTime = System.currentTimeMillis();
		httpResponse = httpClient.execute(request);
		String entityContentLength = "-1";
		try {
			HttpEntity entity = httpResponse.getEntity(); 
			if (entity != null) {
				entityContentLength = String.valueOf(entity.getContentLength());
			} 
		} catch (Exception e) {
			Log.i(TAG, "Caught Exception while getting entity for logging: " + e.getStackTrace());
		}
		AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime,
				"Performance", "Download Json Time", entityContentLength, TAG, "number of chars");
		
		// Sets contentEncoding, which populateIsContentGzipped reads just below.
		Header encodingHeader = httpResponse.getFirstHeader("Content-Encoding");
		if (encodingHeader != null) {
			params.contentEncoding = encodingHeader.getValue();				
		}
		populateIsContentGzipped(params);
		StatusLine statusLine = httpResponse.getStatusLine();
		if (statusLine != null) {
			// Gives a line such as "HTTP 200 OK", or "null 200 OK" when the protocol version is
			// missing.
			params.responseStatusLine = String.format(Locale.US, "%s %d %s",
					statusLine.getProtocolVersion() == null ? "null" : statusLine.getProtocolVersion().getProtocol(),
					statusLine.getStatusCode(),
					statusLine.getReasonPhrase());
		}
		// -1 when there is no status line, which the loop treats as an error.
		params.responseCode = httpResponse.getStatusLine() == null ? -1 : httpResponse.getStatusLine().getStatusCode(); 
		Header contentTypeHeader = httpResponse.getFirstHeader("Content-Type");
		if (contentTypeHeader != null) {
			params.contentType = contentTypeHeader.getValue();
		}
		Header etag = httpResponse.getFirstHeader("ETag");
		if (etag != null) {
			params.responseEtag = etag.getValue();
		}
		
		populateResponseCharset(params);
		
		Header[] headers =  httpResponse.getAllHeaders();
		StringBuilder sb = new StringBuilder();
		if (headers != null && headers.length > 0) {
			for (Header header : headers) {
				sb.append("\n" + header.getName() + ":" + header.getValue());
			}
		}
		// Headers are collected before the status check, so failed responses are still logged in
		// full.
		params.responseHeaders = sb.toString();
		
		if (params.responseCode != 200) {
			return;
		}
		
		HttpEntity entity = httpResponse.getEntity();
		if (entity == null){
			Log.w(false, TAG, "Null entity");
			throw new IllegalArgumentException("Null entity");
		}
		params.responseContentLength = entity.getContentLength();
		params.inputStream = entity.getContent();		
		// Both fields point at the same stream unless the gzip wrapper replaces deflatedInputream.
		params.deflatedInputream = params.inputStream; // default, if it's not zipped, don't need to unzip it
		
		// Unzip the content if the server says it is gzipped
		if (params.isContentGziped){
			try{
				// The GZIPInputStream constructor reads the gzip header, so a body that is not
				// really gzip fails here and sets the flag.
				params.deflatedInputream = new GZIPInputStream(params.inputStream, 
					1024);
			} catch (IOException e){
				params.encounteredErrorCreatingZipStream = true;
				throw e;
			}
		}
	}
	
	/**
	 * Example: with the flag set, attempts 3, 6 and 9 give true and the rest give false; without
	 * the flag it is always false.
	 */
	private boolean shouldRequestNonZippedContent(int retryNumber, boolean encounteredErrorCreatingZipStream){
		// after an unzip error, ask for non-zipped content on every third retry
		if (encounteredErrorCreatingZipStream && (retryNumber % 3) == 0){
			return true;
		}
		return false;
	}
	

	/**
	 * Only ever sets true, so it depends on each attempt getting fresh params.
	 */
	private void populateIsContentGzipped(HttpRequestPreperationParams params) {
		if (params.contentEncoding != null && params.contentEncoding.equalsIgnoreCase("gzip")) {
			params.isContentGziped = true;
		}
		
	}
	
	/**
	 * Example: "text/html; charset=utf-8" becomes "text/html;charset=utf-8", splits into
	 * "text/html" and "charset=utf-8", and yields "utf-8". The match is case-sensitive, so a
	 * differently cased parameter keeps UTF-8.
	 */
	private void populateResponseCharset(HttpRequestPreperationParams params) {
		if (params.contentType != null) {
			for(String param: params.contentType.replace(" ", "").split(";")) {
				if (param.startsWith("charset=")) {
					params.responseCharset = param.split("=", 2)[1];
					break;
				}
			}
		}
		
	}
	
	/**
	 * Stores the error body as text for logging and always closes the stream. Read failures are
	 * only logged.
	 */
	private void populateResponseError(HttpRequestPreperationParams params, InputStream errorStream) {
		try{
			if (errorStream != null){
				byte[] response = readFully(errorStream);
				String errorString = new String(response, params.responseCharset == null? "UTF-8" : params.responseCharset);
				params.responseError = errorString;
			}
		} catch (Exception e) {
			Log.e(true, TAG, "Error while reading response error stream", e);
		} finally {
			try{
				if (errorStream != null) {
					errorStream.close();
				}
			} catch (Exception e){
				Log.e(true, TAG, "Error while colsing response error stream", e);
			}
		}
	}
	
	/**
	 * Null fields appear as "null" through %s.
	 */
	private String createResponseParamsString(HttpRequestPreperationParams params) {
		String responseParams = String.format(Locale.US, "\nResponse statusLine: %s, " +
				"is content Gzipped: %s, Response content length: %s, Response ETag: %s, Response error: %s, response headers: %s",
				params.responseStatusLine,
				params.isContentGziped,
				params.responseContentLength,
				params.responseEtag,
				params.responseError,
				params.responseHeaders);
		return responseParams;
	}

	/**
	 * Built once per task and reused for every attempt.
	 */
	private String createUserAgentString() {
		Context context = mContext;
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(true, TAG, "Package name doesn't exist");
		}

		String userId = "unknown";
		String deviceInfo = "Device: " +
				android.os.Build.MANUFACTURER + " " +
				android.os.Build.MODEL + " " +
				android.os.Build.VERSION.RELEASE + " (api level " +
				android.os.Build.VERSION.SDK_INT + ")";
		String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Semicolon-separated key=value pairs ending in end=end.
		String userAgent =  String.format(Locale.US,
				"appName=%s;appVersion=%d;appVersionName=%s;configVersion=%s;configVersionName=%s;deviceName=%s;osName=%s;osVersion=%s;language=%s;appId=%s;keywordsVersion=%s;screenRatio=%s;sdkVersion=%s;installationId=%s;deviceId=%s;userId=%s;end=%s",
				pi==null ? "Unknown":pi.packageName,
						pi==null ? 0:pi.versionCode,
								pi==null ? "Unknown":pi.versionName,
										TeltevikPrivateConfig.getInstance().version,
										TeltevikPrivateConfig.getInstance().versionName,
										deviceInfo,
										ANDROID,
										String.valueOf(android.os.Build.VERSION.SDK_INT),
										Locale.getDefault().getDisplayLanguage()+ "-" + Locale.getDefault().getLanguage(),
										TeltevikPrivateConfig.getInstance().appId,
										KeywordsHelper.getInstance().getKeywordsVersion(context),
										context.getResources().getDisplayMetrics().densityDpi,
										"1.72",
										Installation.id(context),
										android_id == null? "Unknown" : android_id,
												userId,
												"end");
		// Replaces every character outside printable ASCII 0x20 to 0x7E with '?'; for example, a
		// display language "español" becomes "espa?ol".
		return userAgent.replaceAll("[^\\x20-\\x7E]", "?");
		
	}

	// Workaround for a reverse DNS / SSL issue: sets the requested host name on the
	// socket's address before the SSL layer wraps the socket.
	private void workAroundReverseDnsBugInHoneycombAndEarlier(HttpClient client) {

	    // Delegates everything to the default SSLSocketFactory. Only the layered createSocket adds
	    // a step.
	    final SocketFactory sf = new LayeredSocketFactory() {

	        SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();

	        @Override
	        public Socket createSocket() throws IOException {
	            return delegate.createSocket();
	        }

	        @Override
	        public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
	        		HttpParams params) throws IOException {
	        	return delegate.connectSocket(sock, host, port, localAddress, localPort, params);
	        }

	        @Override
	        public boolean isSecure(Socket sock) throws IllegalArgumentException {
	            return delegate.isSecure(sock);
	        }

	        @Override
	        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
	            // Runs before the delegate wraps the plain socket in SSL, so the address already
	            // carries the requested host name.
	            injectHostname(socket, host);
	            return delegate.createSocket(socket, host, port, autoClose);
	        }

	        private void injectHostname(Socket socket, String host) {
	            try {
	                // Sets InetAddress's private hostName field through reflection, so the address
	                // reports the requested host.
	                Field field = InetAddress.class.getDeclaredField("hostName");
	                field.setAccessible(true);
	                field.set(socket.getInetAddress(), host);
	            } catch (Exception ignored) {
	            }
	        }
	    };

	    // Replaces the https scheme on port 443 for this client only.
	    client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, 443));
	}
}
