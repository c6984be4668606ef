/*
 * Downloads one URL to a local path as a Runnable. The body is written first to a sibling file
 * named with "_temp" appended, then renamed over the target and checked against the expected MD5.
 * Each attempt first deletes any old temp and target files, then reads the body through a
 * URLConnection that uses the service's connect and read timeouts. Only a verified file raises the
 * shared FileDownloadCounter's file and byte totals. A failed attempt is logged, the target is
 * removed, and the thread sleeps before the next try, up to NUM_OF_DOWNLOAD_RETRIES attempts.
 */
package com.teltevik.service.task;

import android.content.Context;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.service.helper.AssetsHelper;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileTask implements Runnable {
	
	private String mUrl;
	private String mExpectedMd5;
	private String mTempFilePath;
	private String mFilePath;
	/**
	 * Owned by the caller and possibly shared across tasks; it is touched only after the MD5 check
	 * passes, so it counts verified files and their sizes.
	 */
	private FileDownloadCounter mDownloadCounter;
    private Context mContext;
	
	private static final String TAG = "DownloadFileTask";
	

	public DownloadFileTask(Context context, String url, String md5, String filePath, FileDownloadCounter downlaodCounter) {
		mUrl = url;
		mExpectedMd5 = md5;
		// Example: a filePath of "/x/a.png" gives "/x/a.png_temp"; a partial body is only ever
		// written under this name, never at mFilePath.
		mTempFilePath = filePath + "_temp";
		mFilePath = filePath;
		mDownloadCounter = downlaodCounter;
        mContext = context;
	}
	
	/**
	 * At most NUM_OF_DOWNLOAD_RETRIES attempts are made, 10 with the shown constant. The only
	 * early exit is the return after a passing MD5 check. A task that never verifies therefore
	 * spends about 10 × 2.5 s sleeping, plus the time of each attempt.
	 */
	@Override
	public void run() {
		
		/**
		 * Retry downloading the file a limited number of times
		 */
		for (int numOfRetries = 1 ; TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES >= numOfRetries ; numOfRetries++) {
			// The outer try catches anything thrown by the failure logging or cleanup below, so
			// one attempt's error cannot end the retry loop.
			try {
				try {
	                Log.v(TAG, "Downloading file: " + mUrl + ". Retry number: " + numOfRetries + " out of possible " + TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES);

	                Long startTime = System.currentTimeMillis();
					
					File tempFile = new File(mTempFilePath);
					File file = new File(mFilePath);
					
					// Delete temp file if it exists
					if (tempFile.exists()) {
						Log.i(TAG, "Deleting temp file: " + mTempFilePath);
						boolean result = tempFile.delete();
						if (!result) {
							throw new IOException("Failed to delete temp file: " + mTempFilePath);
						}
					}
					
					// Delete file if it exists
					if (file.exists()) {
						Log.i(TAG, "Deleting file: " + mFilePath);
						boolean result = file.delete();
						if (!result) {
							throw new IOException("Failed to delete file: " + mFilePath);
						}
					}
					

					// Set up the connection
					URL url = new URL(mUrl); 
					URLConnection connection = url.openConnection();
					
			         int timeoutConnection = TeltevikServiceUtils.CONNECTION_TIMEOUT;
			            // Set the timeout in milliseconds until a connection is established.
			            connection.setConnectTimeout(timeoutConnection);
			            int timeoutSocket = TeltevikServiceUtils.READ_TIMEOUT;
			            connection.setReadTimeout(timeoutSocket);
			            
			         connection.connect();
			         
			         // Get input and output streams
					 InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
			         // The temp file was deleted above, so this stream starts from an empty file.
			         OutputStream output = new FileOutputStream(mTempFilePath);

			         // Download the file		 
					byte data[] = new byte[1024];
					// Counts the bytes actually received. The count is reported to analytics and
					// added to the counter on success.
					int totalCount=0;
			         int count;
			         while ((count = input.read(data)) != -1) {
			             output.write(data, 0, count);
			             totalCount += count;
			         }

	                // Reported before flushing and renaming, so the timing covers connecting and
	                // reading only. The byte count is passed as a string label.
	                AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime, "Performance", "Download Asset Time", String.valueOf(totalCount), TAG,  "file size");

					Log.v(TAG, "Downloaded file: " + mUrl);

			         // Flush the buffer and close streams
			         output.flush();
			         output.close();
			         input.close();

			         // Rename the temp file
			         if (tempFile.exists()) {
			        	 Log.v(TAG, "Renaming temp file: " + mTempFilePath + " to: " + mFilePath);
			 			boolean result = tempFile.renameTo(file);
			 			if (result) {
			 				// Make sure MD5 matches
			 				if (AssetsHelper.checkMD5(mExpectedMd5, file)) { 
			 					// Reached only when the file sits at its final path and its MD5
			 					// matches.
			 					mDownloadCounter.incrementDownloadCount();
			 					mDownloadCounter.incrementByteCount(totalCount);
			 					// download succeeded. Return so we don't retry.
			 					return;
			 				} else {
			 					// The mismatched file stays at mFilePath until the cleanup after
			 					// the catch blocks deletes it.
			 					throw new IOException("File failed MD5 check after download: " + mFilePath);
			 				}
			 				
			 			} else {
			 				throw new IOException("Failed to rename temp file: " + mTempFilePath + " to: " + mFilePath);
			 			}
			        	
			         } else{
			        	 throw new IOException("Temp file doesn't exist after download: " + mTempFilePath);
			         }
			         
			         
				} catch (IOException e) {
	                // A non-null result names the available network. Null means offline, and the
	                // failure is then logged with the first argument false instead of true.
	                String networkInterace = Utils.isInternetAvailable(mContext);
	                if (networkInterace != null)
	                    Log.w(true, TAG, "IO Exception downloading file " + mUrl + " Retry number: " + numOfRetries + " out of: " + TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES + " Network interface: " + networkInterace, e);
	                else
	                    Log.w(false, TAG, "IO Exception downloading file, but there is no internet connection, so that's expected. URL: " + mUrl + " Retry number: " + numOfRetries + " out of: " + TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES, e);
				}  catch (Exception e) {
					Log.w(true, TAG, "Exception while downloading file: " + mUrl + " Retry number: " + numOfRetries + " out of: " + TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES, e);
				}

				// Delete the file because we were unable to download it
				File file = new File(mFilePath);
				if (file.exists()) {
					Log.w(false, TAG, "Deleting file because there was an error downloading it: " + mUrl);
					boolean result = file.delete();
					if (!result) {
						Log.w(true, TAG, "Failed to delete file after failed download: " + mFilePath);
					}
				}
			} catch (Exception ex) {
				 Log.e(true, TAG, "Encountered and unexpected error while downloading a file: " + mUrl + " to location on device: " + mFilePath, ex);
			}
			

			try {
				// The pause also follows the last failed attempt, just before run() returns.
				Thread.sleep(TeltevikServiceUtils.INTERVAL_BETWEEN_DOWNLOAD_RETRY_MILLIS);
			} catch (InterruptedException e) {
				// Interruption is only logged. The loop then goes straight on to the next attempt.
				Log.w(true, TAG, "Thread interrupted while waiting for next retry downloading file: " + mUrl, e);
			}

		}
		
		

	}
	
}
