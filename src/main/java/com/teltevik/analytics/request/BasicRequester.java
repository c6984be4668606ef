/*
 * Sends analytics payloads over HTTP and reports the outcome as a boolean instead of throwing.
 * send posts a string body with Apache HttpClient, while sendAmazonS3 uploads JSON by PUT to a
 * generated object path, gzip-compressed when the config allows it. Both catch every exception,
 * log it, and return true only for a success status. The stored Context is used only for
 * connectivity checks and the installation id.
 */
package com.teltevik.analytics.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.Installation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Each call builds its own client or connection, so calls share only the stored Context and
 * process-wide system properties.
 */
public class BasicRequester implements IRequester {

	private static final String TAG = "BasicRequester";
	
	/**
	 * Needed to check internet availability after an IO failure and to read the installation id
	 * used in S3 object names.
	 */
	private Context mContext;

	public BasicRequester(Context c) {
		super();
		mContext = c;
	}

	/**
	 * Posts content as UTF-8 and returns true only when a response arrived with status 200; any
	 * exception leaves response null and yields false.
	 */
	public boolean send(String content, String url, boolean isAirbreak) {
		HttpResponse response = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();

            // The 15000 ms limit applies separately to getting a pooled connection, connecting,
            // and each socket read; the keepAlive property is process-wide, not per request.
            ConnManagerParams.setTimeout(httpclient.getParams(), 15000);
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), 15000);
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);
            HttpClientParams.setRedirecting(httpclient.getParams(), true);
            System.setProperty("http.keepAlive", "false");

			HttpPost httppost = new HttpPost(url);

	            // When isAirbreak is true the body is labelled XML, otherwise JSON; the same value
	            // is also put on the entity's content-encoding header.
	            ByteArrayEntity ent = new ByteArrayEntity(content.getBytes("UTF-8"));
	            httppost.setHeader("Content-Type", isAirbreak? "text/xml; charset=utf-8" : "application/json");
	            ent.setContentEncoding(new BasicHeader("Content-Type", isAirbreak? "text/xml; charset=utf-8" : "application/json"));
	            httppost.setEntity(ent);

	            response = httpclient.execute(httppost);
		} catch (MalformedURLException e) {
			Log.eToGaOnly(true, TAG, "Malformed URL: " + url, e);
		} catch (ProtocolException e) {
			Log.eToGaOnly(true, TAG, "Protocol Exception for url: " + url, e);
		} catch (IOException e) {
			// Failures with an active network interface are logged with true as the first
			// argument; without connectivity they are expected and logged with false.
			String networkInterface = Utils.isInternetAvailable(mContext);
			if (networkInterface != null) {
				Log.wToGaOnly(true, TAG, "IO Exception on URL " + url + " Network interface: " + networkInterface, e);
			} else {
				Log.wToGaOnly(false, TAG, "IO Exception, but there is no internet connection, so that's expected. URL: " + url + " Retry number: ", e);
			}
        } catch (IllegalArgumentException e) {
			Log.eToGaOnly(true, TAG, "Illegal arg Exception on URL: " + url, e);
        } catch (Exception e) {
			Log.wToGaOnly(true, TAG, "Failed to send request on URL: " + url, e);
		}

		// Null here means one of the catch blocks above ran before execute returned.
		if (response == null) {
			Log.wToGaOnly(false, TAG, "Failed to make request to the server. Url: " + url, null);
			return false;
		}
		
		// For a non-200 status, the reason phrase, one line per header, then the body are gathered
		// into one log message; text gathered before a parse or read failure is still logged.
		if (response.getStatusLine().getStatusCode() != 200) {
			String responseString = "";
			try {
				responseString += response.getStatusLine().getReasonPhrase() + "\n";
				Header[] headers = response.getAllHeaders();
				if (headers != null) {
					for (Header header : headers) {
						responseString += header.getName();
						responseString += " : ";
						responseString += header.getValue() + "\n";
					}
				}
				responseString += EntityUtils.toString(response.getEntity());
				Log.eToGaOnly(true, TAG, "Received a failed response from the server. Url: " + url + ". Response: " + responseString, null);
			} catch (ParseException e) {
				Log.wToGaOnly(true, TAG, "Failed to parse the response from the server. Url: " + url + ". Response: " + responseString, e);
			} catch (IOException e) {
				Log.wToGaOnly(true, TAG, "Failed to read the response from the server. Url: " + url + ". Response: " + responseString, e);
			}
			return false;
		}
		return true;
	}
	
    public class NullHostNameVerifier implements HostnameVerifier {

		public boolean verify(String hostname, SSLSession session) {

		Log.i("RestUtilImpl", "Approving certificate for " + hostname);

		return true;

		}

		}

    /**
     * Uploads json by PUT to baseUrl/android/<appId>/<UTC time>.<installation id without
     * dashes>.json, adding ".zip" and gzip Content-Encoding when compression succeeded. Returns
     * true only for status 200 or 204.
     */
    @SuppressLint("NewApi")
	@Override
	public boolean sendAmazonS3(String json, String baseUrl) {
        HttpURLConnection connection = null;
        String url = null;
		try {

			byte[] jsonBuffer = null;
			// Compression runs only when the config enables it. If compression fails, jsonBuffer
			// stays null, the ".zip" suffix is not added and the json is sent as it is.
			if (TeltevikPrivateConfig.getInstance().compressAnalytics) {
				try {
					jsonBuffer = compress(json);
				} catch (IOException e) {
					Log.e(true, TAG, "Could not compress json: " + json, e);
				}
			}
			// Locale.US keeps the digits ASCII whatever the device locale, and UTC makes the name
			// independent of the device time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC")); 
			String time = sdf.format(Calendar.getInstance().getTime());
			String appId = TeltevikPrivateConfig.getInstance().appId;
			String label = "android";
			// Example: appId "a1" and installation id "ab-cd" give base +
			// "/android/a1/<time>.abcd.json".
			url = baseUrl + "/" +
							label +
						   "/" + appId + "/" + time + "." + Installation.id(mContext).replace("-", "") + ".json"; 

			// jsonBuffer is non-null here only if compression ran and did not throw.
			if (jsonBuffer != null) {
				url += ".zip";
			} else {
				jsonBuffer = json.getBytes("UTF-8");
			}
			URL urlConnectionOpener = new URL (url);
			connection = (HttpURLConnection) urlConnectionOpener.openConnection();
			connection.setReadTimeout(15000);
			connection.setConnectTimeout(15000);

			HttpURLConnection.setFollowRedirects(true);
			// From FROYO on, keep-alive is requested for this connection only; older versions
			// disable it globally through the system property.
			if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.FROYO)) {
				 connection.setRequestProperty("Connection", "Keep-Alive");
			} else {
	            System.setProperty("http.keepAlive", "false");
			}
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("PUT");
			connection.setRequestProperty("Content-Type", "application/json");
			// The ".zip" suffix marks a compressed body, so this header always matches what is
			// written.
			if (url.endsWith(".zip")) {
				connection.setRequestProperty("Content-Encoding", "gzip");
			}
			// Storage class and ACL are read from the config on every call, so config changes
			// apply to the next upload.
			connection.setRequestProperty("x-amz-storage-class", TeltevikPrivateConfig.getInstance().s3StorageClass);
			connection.setRequestProperty("x-amz-acl", TeltevikPrivateConfig.getInstance().s3Acl);
			// Length of the bytes actually sent, compressed or plain.
			connection.setRequestProperty("Content-Length", Integer.toString(jsonBuffer.length));
			// Copies in chunks of at most 1 MiB: a 2.5 MiB payload goes out as 1 MiB, 1 MiB, then
			// 0.5 MiB.
			int maxBufferSize = 1024*1024;
			DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );
			ByteArrayInputStream fileInputStream = new ByteArrayInputStream(jsonBuffer);

			 // create a buffer of maximum size 

			    int bytesAvailable = fileInputStream.available(); 

			    int bufferSize = Math.min(bytesAvailable, maxBufferSize);

			    // For an empty payload bufferSize is 0, read returns no positive count and nothing
			    // is written.
			    byte[] buffer = new byte[bufferSize];

			    // read the payload and write it to the connection

			    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);  

			    // The loop stops once available() reaches 0, because read then returns no positive
			    // count.
			    while (bytesRead > 0)

			    {

			      outputStream.write(buffer, 0, bufferSize);

			      bytesAvailable = fileInputStream.available();

			      bufferSize = Math.min(bytesAvailable, maxBufferSize);

			      bytesRead = fileInputStream.read(buffer, 0, bufferSize);  

			     }
			outputStream.flush();
			outputStream.close();
			
		} catch (MalformedURLException e) {
			Log.eToGaOnly(true, TAG, "Malformed S3 URL: " + baseUrl, e);
		} catch (ProtocolException e) {
			Log.eToGaOnly(true, TAG, "Protocol Exception for S3 url: " + baseUrl, e);
		} catch (IOException e) {
			String networkInterface = Utils.isInternetAvailable(mContext);
			if (networkInterface != null) {
				Log.wToGaOnly(true, TAG, "IO Exception on S3 URL " + baseUrl + " Network interface: " + networkInterface, e);
			} else {
				Log.wToGaOnly(false, TAG, "IO Exception in S3, but there is no internet connection, so that's expected. URL: " + baseUrl + " Retry number: ", e);
			}
        } catch (IllegalArgumentException e) {
			Log.eToGaOnly(true, TAG, "Illegal arg Exception on S3 URL: " + baseUrl, e);
        } catch (Exception e) {
			Log.wToGaOnly(true, TAG, "Failed to send request on S3 URL: " + baseUrl, e);
		}
		

		// Null means the failure happened before openConnection returned, for example on a
		// malformed URL.
		String responseString = "";
		try {
	        if (connection == null) {
	        	Log.wToGaOnly(false, TAG, "Failed to make request to the S3 server. Url: " + baseUrl, null);
				return false;
	    	}
			// The empty branch means success falls through the finally block to return true.
			if( connection.getResponseCode() == 200 || connection.getResponseCode() == 204 )
			{
			}
			else 
			{
				// For any other status, the message, headers and error body are collected into a
				// single log entry.
				responseString += connection.getResponseMessage() + "\n";
				if (connection.getHeaderFields() != null && connection.getHeaderFields().entrySet() != null) {
						StringBuilder responseHeadersSb = new StringBuilder();
					 for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
						responseHeadersSb.append("\n" + header.getKey() + ":" + header.getValue());
					 }
					responseString += responseHeadersSb.toString(); 
				}
				// getErrorStream can be null when the server sent no error body;
				// convertStreamToString also closes it.
				InputStream is = connection.getErrorStream();
				if (is != null){
					responseString += "\n" + convertStreamToString(is);
					is.close();
				}
				Log.eToGaOnly(true, TAG, "Received a failed response from the S3 server. Url: " + baseUrl + ". Response: " + responseString, null);
				return false;
			}

		} catch (ParseException e) {
			Log.wToGaOnly(true, TAG, "Failed to parse the response from the S3 server. Url: " + baseUrl + ". Response: " + responseString, e);
			return false;
		} catch (IOException e) {
			Log.wToGaOnly(true, TAG, "Failed to read the response from the S3 server. Url: " + baseUrl + ". Response: " + responseString, e);
			return false;
		} finally {
			// Runs on every path, including the early returns, so the connection is always
			// released once opened.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return true;
	}

	/**
	 * Reads the stream line by line and joins the lines without separators, so line breaks are
	 * dropped. On a read error it returns the text read so far, and it always closes the stream.
	 */
	private String convertStreamToString(InputStream is)
    {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();String line = null;
            try {
	                    while ((line = reader.readLine()) != null) {
	                            sb.append(line);
	                    }
            } catch (IOException e) {
                    e.printStackTrace();
            } finally {
                    try {
                            is.close();
                    } catch (IOException e) {
                            e.printStackTrace();
                    }
            }
            return sb.toString();
    }

	/**
	 * Gzips the string's bytes in memory; the buffer starts at the string's length and grows as
	 * needed.
	 */
	private byte[] compress(String string) throws IOException {
	    ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
	    GZIPOutputStream gos = new GZIPOutputStream(os);
	    gos.write(string.getBytes());
	    // Closing before toByteArray is required: close writes the gzip trailer, and without it
	    // the output would be truncated.
	    gos.close();
	    byte[] compressed = os.toByteArray();
	    os.close();
	    return compressed;
	}
	
}
