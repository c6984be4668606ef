/*
 * Sends JSON payloads over HTTP and reports the outcome as a boolean. sendToErrorHandler posts
 * error reports to a configured endpoint with the Apache client. sendAnalytics uploads an
 * analytics batch to one of three configured destinations with HttpURLConnection. On that path the
 * payload may be gzip-compressed, and an object path is built from the UTC clock, the app name, a
 * random zero-padded partition and the installation id; then the body is written and the response
 * code checked. Exceptions on both paths become log calls, and only an Azure 403 triggers one
 * retry, using the server's Date header.
 */
package com.teltevik.analytics.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.info.Build;
import com.teltevik.analytics.request.azure.AzureRequest;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikPrivateConfig.AnalyticsCloud;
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
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
 * Sends analytics and error logging
 *
 */
public class BasicRequester {
    private static final String TAG = "TeltevikAnalyticsBasicRequester";

    /**
     * Kept for the object's lifetime and passed to Utils.isInternetAvailable, Build.getAppName and
     * Installation.id.
     */
    private Context mContext;

    public BasicRequester(Context context) {
        mContext = context;
    }

    /**
     * Send the data to the error logging endpoint.
     * @param json
     * @return true if successful, false otherwise
     */
    public boolean sendToErrorHandler(String json) {
        // Stays null if any exception below is caught, and the check after the try turns that into
        // a false result.
        HttpResponse response = null;
        // Read from the config singleton on every call, so a config change takes effect on the
        // next send.
        String url = TeltevikPrivateConfig.getInstance().errorHandlingEndpoint;

        try {
            HttpClient httpClient = new DefaultHttpClient();
            // The same 15-second limit applies to waiting for a pooled connection, to socket reads
            // and to connecting.
            ConnManagerParams.setTimeout(httpClient.getParams(), 15000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
            HttpClientParams.setRedirecting(httpClient.getParams(), true);
  		    // System.setProperty is process-wide, so disabling keep-alive here applies to every
  		    // later connection in the process, not just this request.
  		    System.setProperty("http.keepAlive", "false");
            HttpPost httpost = new HttpPost(url);
  		
            ByteArrayEntity se;
            // The body is sent as UTF-8 bytes; a null json throws NullPointerException, which the
            // Throwable handler catches, so the method returns false.
            se = new ByteArrayEntity(json.getBytes("UTF-8"));
            httpost.setHeader("Content-Type", "application/json; charset=utf-8");
            se.setContentEncoding(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
            httpost.setEntity(se);
            response = httpClient.execute(httpost);
        }catch (MalformedURLException e) {
            Log.eToGaOnly(true, TAG, "Malformed URL: " + url, e);
        } catch (ProtocolException e) {
            Log.eToGaOnly(true, TAG, "Protocol Exception for url: " + url, e);
        } catch (IOException e) {
            // A non-null network interface means the device reports connectivity, so the failure
            // is logged with the flag true. Without connectivity the failure is expected and is
            // logged with false.
            String networkInterface = Utils.isInternetAvailable(mContext);
            if(networkInterface != null){
                Log.wToGaOnly(true, TAG, "IO Exception on URL " + url +
                        " Network interface: " + networkInterface, e);
            } else {
                Log.wToGaOnly(false, TAG, "IO Exception, but there is no internet connection, so that's" +
                        " expected. URL: " + url + " Retry number: ", e);
            }
        } catch (IllegalArgumentException e) {
        	Log.eToGaOnly(true, TAG, "Illegal arg Exception on URL: " + url, e);
        } catch (Throwable t) {
            Log.wToGaOnly(true, TAG, "Failed to send request on URL: " + url, t);
        }

        if (response == null) {
        	Log.wToGaOnly(false, TAG, "Failed to make request to the server. Url: " + url, null);
            return false;
        }

        // Only 200 counts as success here; any other status, including other 2xx codes, takes the
        // failure path.
        if (response.getStatusLine().getStatusCode() != 200) {
            String responseLog = "";
            try {
                // Builds diagnostics in order: reason phrase, one "name : value" line per header,
                // then the whole response body.
                responseLog += (response.getStatusLine().getReasonPhrase() + "\n");

                Header[] headers = response.getAllHeaders();
                if (headers != null) {
                    for (Header header : headers) {
                        responseLog += header.getName();
                        responseLog += " : ";
                        responseLog += header.getValue() + "\n";
                    }
                }
  		
                // Reading the entity can throw ParseException or IOException; either handler logs
                // whatever responseLog holds by then.
                responseLog += EntityUtils.toString(response.getEntity());
  		
                Log.eToGaOnly(true, TAG, "Received a failed response from the server. "
                        + "Url: " + url + "." + "Response code: " + response.getStatusLine().getStatusCode() + ". "
                        + "Response: " + responseLog, null);

            } catch (ParseException e) {
                Log.wToGaOnly(true, TAG, "Failed to parse the response from the server. Url: " + url + ". "
                        + "Response: " + responseLog, e);
            } catch (IOException e) {
                String networkInterface = Utils.isInternetAvailable(mContext);
                if(networkInterface != null){
                    Log.wToGaOnly(true, TAG, "Failed to read the response from the server. Url: " + url + ". "
                            + "Response: " + responseLog, e);
                } else {
                    Log.wToGaOnly(false, TAG, "Failed to read the response from the server, but there is no " +
                            "internet connection, so that's expected. URL: " + url + " Retry number: ", e);
                }
            }

           	// After logging, a 413 still returns true, so the caller treats the payload as
           	// delivered; any other non-200 code, such as 500, returns false.
           	if (response.getStatusLine().getStatusCode() == 413) {
           		// a 413 (payload too large) response is reported as handled
           		return true;
           	} else {
           		return false;
           	}
        }

        return true;
    }

    /**
     * Host name verifier that checks hosts with the platform's default verifier.
     */
    public class NullHostNameVerifier implements HostnameVerifier {
        /**
         * Logs the host, then returns whatever the platform default verifier decides for the same
         * host and session.
         */
        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.i("RestUtilImpl", "Verifying certificate for " + hostname);
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Public entry that always starts with no alternate date, which leaves the single Azure retry
     * on 403 available.
     */
    public boolean sendAnalytics(String json, AnalyticsCloud analyticsCloud) {
        return sendAnalytics(json, analyticsCloud, null);
    }
  
    /**
     * Send the data to S3, Azure or Teltevik
     * @param json
     * @return true if successful, false otherwise
     */
    @SuppressLint("TrulyRandom")
    private boolean sendAnalytics(String json, AnalyticsCloud analyticsCloud, String alternateDate) {
        // Amazon maps to the S3 address, Azure to its endpoint and the remaining value to the base
        // analytics URL. Anything else, null included, is logged and returns false before any
        // connection is made.
        String url = null;
        if (analyticsCloud == AnalyticsCloud.Amazon) {
        	url = TeltevikPrivateConfig.getInstance().analyticsS3Address;
        } else if (analyticsCloud == AnalyticsCloud.Azure) {
        	url = TeltevikPrivateConfig.getInstance().azureAnalyticsEndpint;
        }
        else if (analyticsCloud == AnalyticsCloud.Teltevik) {
        	url = TeltevikPrivateConfig.getInstance().baseAnalyticsUrl;
        } else {
  		Log.e(true, TAG, "Bad analytics provider: " + analyticsCloud);
  		return false;
        }

        // Remains null when an exception fires before openConnection; the response block below
        // tests for this.
        HttpURLConnection httpsURLConnection = null;
	
	  	try {
	  		byte[] byteArrayToSend = null;
	  		boolean fileNameGz = false;
	  		// When compression is enabled and succeeds, gzip bytes are sent and the flag later
	  		// appends ".gz" and a gzip Content-Encoding header.
	  		if(TeltevikPrivateConfig.getInstance().compressAnalytics){
                try {
                    byteArrayToSend = compress(json);
                    fileNameGz = true;
                } catch (IOException e) {
                    Log.e(true, TAG, "Could not compress json: " + json, e);
                }
	  		}

	  		// Covers both compression disabled and a failed compress, falling back to plain UTF-8
	  		// bytes.
	  		if (byteArrayToSend == null) {
	  			byteArrayToSend = json.getBytes("UTF-8");
	  			fileNameGz = false;
	  		}
	  		
	  		// All three formatters use UTC and Locale.US, so the path parts do not depend on the
	  		// device's zone or language settings.
	  		SimpleDateFormat formatForDate = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
	  		formatForDate.setTimeZone(TimeZone.getTimeZone("UTC"));
	  		String dateAndTime = formatForDate.format(Calendar.getInstance().getTime()); 
	  		
	  		formatForDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
	  		formatForDate.setTimeZone(TimeZone.getTimeZone("UTC"));
	  		String dateStr = formatForDate.format(Calendar.getInstance().getTime());
	  		
	  		formatForDate = new SimpleDateFormat("HH", Locale.US);
	  		formatForDate.setTimeZone(TimeZone.getTimeZone("UTC"));
	  		String hourStr = formatForDate.format(Calendar.getInstance().getTime());
	  		
	  		String publisherApp = Build.getAppName(mContext);
	  		// Falls back to the configured appId when no app name is available.
	  		if(publisherApp == null) publisherApp = TeltevikPrivateConfig.getInstance().appId;
			
			// pick a random partition and pad it with leading zeros
			Random r = new Random();
			// nextInt throws IllegalArgumentException unless numberOfAnalyticsPartitions is
			// positive; the handler below catches it and the method returns false.
			int iPartition = r.nextInt(TeltevikPrivateConfig.getInstance().numberOfAnalyticsPartitions);
			String sPartition = Integer.toString(iPartition);
			// Example: with length 3 and iPartition 7, "7" gets two zeros and becomes "007". A
			// number already at or above the length gets none.
			int numberOfZerosToAdd = (TeltevikPrivateConfig.getInstance().analyticsPartitionsStringLength - sPartition.length());
			for ( int i = 0 ; i < numberOfZerosToAdd ; i++ ) sPartition = '0' + sPartition;
			
	  		// Layout is v2/android/app/date/hour/partition/timestamp.installationId.json. Spaces
	  		// in the app name become underscores, so "My App" becomes "My_App", and hyphens are
	  		// stripped from the installation id.
	  		String fileName  = "v2/android/" + publisherApp.replace(" ", "_") + "/"+ dateStr + "/" +  hourStr + "/" + sPartition + "/" + dateAndTime + "." + Installation.id(mContext).replace("-", "") + ".json";
	  		
	  		if (fileNameGz) {
	  			fileName+=".gz";
	  		}
	  		// The configured base URL is joined to the path with exactly one slash.
	  		URL urlCon = new URL(url + "/" + fileName);
            httpsURLConnection = (HttpURLConnection) urlCon.openConnection(); 
            httpsURLConnection.setReadTimeout(15000);
            httpsURLConnection.setConnectTimeout(15000);
            // setFollowRedirects is static, so it changes the default for every HttpURLConnection
            // created afterwards in the process.
            HttpURLConnection.setFollowRedirects(true);
            // When Utils.isAndroidVersionAtLeast(8) holds, keep-alive is requested per connection.
            // Otherwise keep-alive is turned off for the whole process.
            if(Utils.isAndroidVersionAtLeast(8))
            {
                httpsURLConnection.setRequestProperty("Connection", "Keep-Alive");
            }
            else
            {
			    System.setProperty("http.keepAlive", "false");
            }
			httpsURLConnection.setDoInput(true); 
			// Output must be enabled before getOutputStream below can be called for the PUT or
			// POST body.
			httpsURLConnection.setDoOutput(true); 
			httpsURLConnection.setUseCaches(false); 
			// The Teltevik endpoint takes a POST. S3 and Azure take a PUT to the object path built
			// above.
			if (analyticsCloud == AnalyticsCloud.Teltevik) {
				httpsURLConnection.setRequestMethod("POST");
			} else {
				httpsURLConnection.setRequestMethod("PUT");
			}
			httpsURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (fileNameGz) {
				httpsURLConnection.setRequestProperty("Content-Encoding", "gzip");
			}
			// The length is that of the bytes actually sent, compressed or not.
			httpsURLConnection.setRequestProperty("Content-Length", Integer.toString(byteArrayToSend.length));
			// Each provider gets its own headers. Teltevik gets none, and any other value aborts
			// with false.
			if (analyticsCloud == AnalyticsCloud.Amazon) {
				// Storage class and ACL values come straight from config.
				httpsURLConnection.setRequestProperty("x-amz-storage-class", TeltevikPrivateConfig.getInstance().s3StorageClass);
				httpsURLConnection.setRequestProperty("x-amz-acl", TeltevikPrivateConfig.getInstance().s3Acl);
			} else if (analyticsCloud == AnalyticsCloud.Azure) {
				// On the first attempt alternateDate is null. On the retry it carries the server's
				// Date header so AzureRequest can build its headers with it.
				AzureRequest.addAzureHeaders(httpsURLConnection, byteArrayToSend.length, alternateDate);
			} else if (analyticsCloud != AnalyticsCloud.Teltevik) {
				Log.e(true, TAG, "Bad analytics provider2: " + analyticsCloud);
				return false;
			}

			int bytesRead, bytesAvailable, bufferSize;
			// Chunks are at most 1,048,576 bytes. A 2.5 MiB payload goes out as 1 MiB, 1 MiB, then
			// 0.5 MiB. An empty payload gives a zero-size read that returns 0, so nothing is
			// written.
			int maxBufferSize = 1*1024*1024;

			// Obtaining the output stream connects and sends the request headers, so every header
			// must be set before this line.
			DataOutputStream dos = new DataOutputStream(httpsURLConnection.getOutputStream()); 
			ByteArrayInputStream fileInputStream = new ByteArrayInputStream(byteArrayToSend);

			// buffer of at most maxBufferSize bytes
			bytesAvailable = fileInputStream.available(); 

			bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			// copy the payload into the request body
			bytesRead = fileInputStream.read(buffer, 0, bufferSize);  

			while (bytesRead > 0)
			{
			  dos.write(buffer, 0, bufferSize);
			  bytesAvailable = fileInputStream.available();
			  bufferSize = Math.min(bytesAvailable, maxBufferSize);
			  bytesRead = fileInputStream.read(buffer, 0, bufferSize);   
			}
			dos.flush();
			// Closing completes the body; the response is read only after the try block.
			dos.close(); 
		} catch (MalformedURLException e) {
		    Log.eToGaOnly(true, TAG, "Malformed analytics URL: " + url, e);
		} catch (ProtocolException e) {
		    Log.eToGaOnly(true, TAG, "Protocol Exception for analytics url: " + url, e);
		} catch (IOException e) {
		    String networkInterface = Utils.isInternetAvailable(mContext);
		    if(networkInterface != null){
                Log.wToGaOnly(true, TAG, "IO Exception on analytics URL " + url +
                        " Network interface: " + networkInterface, e);
            } else {
                Log.wToGaOnly(false, TAG, "IO Exception in analytics, but there is no internet connection, so that's" +
                        " expected. URL: " + url + " Retry number: ", e);
            }
		} catch (IllegalArgumentException e) {
		    Log.eToGaOnly(true, TAG, "Illegal arg Exception on analytics URL: " + url, e);
		} catch (Throwable t) {
		    Log.wToGaOnly(true, TAG, "Failed to send request on analytics URL: " + url, t);
		}
  
		// Declared outside the try so both handlers can log whatever diagnostics were gathered
		// before the failure.
		String responseLog = "";
	  	try {
            // Null means no connection was opened, for example because of a bad URL or an invalid
            // partition count.
            if(httpsURLConnection == null) {
                Log.wToGaOnly(false, TAG, "Failed to make request to the analytics server. Url: " + url, null);
                return false;
            }

		    // Only 200, 201 and 204 count as success. Reading the code can itself throw
		    // IOException, which the handler below turns into false.
		    if (httpsURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK &&
		            httpsURLConnection.getResponseCode() != HttpURLConnection.HTTP_CREATED &&
		            httpsURLConnection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {

                // The retry happens only for Azure on a first attempt. The recursive call passes a
                // non-null date, so at most one retry occurs. An empty Date header falls through
                // to normal failure logging.
                if (httpsURLConnection.getResponseCode() == 403 &&
                        analyticsCloud == AnalyticsCloud.Azure &&
                        alternateDate == null) {
                    // retry once with the date reported by the server
                    String errorResponseStr = httpsURLConnection.getHeaderField("Date");
                    if (!TextUtils.isEmpty(errorResponseStr)) {
                        errorResponseStr.replace("[","");
                        errorResponseStr.replace("]","");
                        Log.w(false, TAG, "Couldnt send file to Azure. Trying to send again with server time: " + errorResponseStr);
                        // The retry builds a fresh path and connection, and the finally block
                        // still disconnects this one.
                        return sendAnalytics(json, analyticsCloud, errorResponseStr);
                    }
                }

			    responseLog += (httpsURLConnection.getResponseMessage() + "\n");

                if(httpsURLConnection.getHeaderFields() != null &&
                        httpsURLConnection.getHeaderFields().entrySet() != null){
                    StringBuilder headerSB = new StringBuilder();
                    for (Map.Entry<String, List<String>> header : httpsURLConnection.getHeaderFields().entrySet()) {
                        // Each entry is appended as a new line of key, colon and the List's string
                        // form, so values appear in brackets.
                        headerSB.append(
                                "\n" + header.getKey() + ":" + header.getValue());
                    }
                    responseLog+= headerSB.toString();
                }
			  
			    // For status codes of 400 or more HttpURLConnection.getInputStream throws
			    // IOException. Control then jumps to the IOException handler with only the message
			    // and headers in responseLog.
			    InputStream inputStream = httpsURLConnection.getInputStream();
                if(inputStream != null) {
                    responseLog += ("\n" + convertStreamToString(inputStream));
                    inputStream.close();
                }

			    InputStream errorInputStream = httpsURLConnection.getErrorStream();
                if (errorInputStream != null) {
                    responseLog += ("\n" + convertStreamToString(errorInputStream));
                    errorInputStream.close();
                }
			 
			    Log.eToGaOnly(true, TAG, "Received a failed response from the analytics server. "
                        + "Url: " + url + "Response code: " + httpsURLConnection.getResponseCode() + ". "
                        + "Response: " + responseLog, null);
			    return false;
		    }
		    return true;
		} catch (ParseException e) {
		    Log.wToGaOnly(true, TAG, "Failed to parse the response from the analytics server. Url: " + url + ". "
                + "Response: " + responseLog, e);
		    return false;
		} catch (IOException e) {
		    String networkInterface = Utils.isInternetAvailable(mContext);
             if(networkInterface != null){
                Log.wToGaOnly(true, TAG, "Failed to read the response from the analytics server. Url: " + url + ". "
                    + "Response: " + responseLog, e);
            } else {
                 Log.wToGaOnly(false, TAG, "Failed to read the response from the analytics server, but there is no " +
                 		"internet connection, so that's expected. URL: " + url + " Retry number: ", e);
            }
		    return false;
		} finally {
            // Runs on every exit after the try starts, including the retry return and the error
            // returns.
            if(httpsURLConnection != null)
            {
                httpsURLConnection.disconnect();
            }
        }
    }

    /**
     * Lines are concatenated without separators, so line breaks in the response are dropped. A
     * read error prints a stack trace and returns what was read so far. The stream is closed here,
     * which makes the caller's own close a second close.
     */
    private String convertStreamToString(InputStream is){

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
         StringBuilder sb = new StringBuilder();
         String line = null;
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
     * The buffer starts at the string's character count. Closing the gzip stream writes its
     * trailer, so that close must come before toByteArray.
     */
    private byte[] compress(String string) throws IOException {
    	ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
    	GZIPOutputStream gos = new GZIPOutputStream(os);
    	gos.write(string.getBytes());
    	gos.close();
    	byte[] compressed = os.toByteArray();
    	os.close();
    	return compressed;
    }
}
