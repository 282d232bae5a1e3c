package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.http.Http;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/**
 * Uploads of the analytics data, and the Apache client for https downloads. Both follow the
 * certificate rules of EMMHttpClient and Http.
 */
public class AnalyticsHttpClient {
	private static final List<HttpClient> sClients = new ArrayList<HttpClient>();

	/** Posts the text and returns the response body; "" when the request fails. */
	public static String sendPostData(String data, String url, Context context) {
		return EMMHttpClient.sendPostData(data, url, context, null).getResult();
	}

	/** A client for https URLs, with the app's client certificate when it has one; null on failure. */
	public static HttpClient getAnalyticsHttpClientEx(Context context) {
		try {
			String path = EMMHttpClient.mIsCertificate ? EMMHttpClient.mPath : null;
			SSLSocketFactory sslFactory = new SSLSocketFactory(
					Http.getSSLContext(EMMHttpClient.mPassWord, path, context),
					Http.isCheckTrustCert() ? SSLSocketFactory.STRICT_HOSTNAME_VERIFIER
							: SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			registry.register(new Scheme("https", 443, sslFactory));
			HttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager(registry));
			synchronized (sClients) {
				sClients.add(client);
			}
			return client;
		} catch (Exception e) {
			LogUtils.oe("getAnalyticsHttpClientEx", e);
			return null;
		}
	}

	/** Shuts down the clients made by getAnalyticsHttpClientEx. */
	public static void close() {
		synchronized (sClients) {
			for (HttpClient client : sClients) {
				client.getConnectionManager().shutdown();
			}
			sClients.clear();
		}
	}
}
