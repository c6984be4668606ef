package android.net.http;

import org.apache.http.HttpRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * Stands in for android.net.http.AndroidHttpClient, which is gone from the Android SDK. Only what
 * DownloadJSONFileTask calls; the work is handed on to httpclient 4.0.3's DefaultHttpClient.
 */
public final class AndroidHttpClient extends DefaultHttpClient {

	private AndroidHttpClient() {
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}

	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	public void close() {
		getConnectionManager().shutdown();
	}
}
