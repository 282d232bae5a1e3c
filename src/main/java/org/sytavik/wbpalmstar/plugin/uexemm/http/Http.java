package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS connections for the EMM requests. A client certificate (PKCS12) is the client key where
 * one is given. The server's certificate and host name are checked only after
 * setCheckTrustCert(true); until then any server is accepted.
 */
public class Http {
	private static final String ASSET_PREFIX = "file:///android_asset/";
	private static boolean sCheckTrustCert = false;

	private static final TrustManager[] TRUST_ALL = { new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	} };

	private static final HostnameVerifier ANY_HOST = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	public static void setCheckTrustCert(boolean check) {
		sCheckTrustCert = check;
	}

	public static boolean isCheckTrustCert() {
		return sCheckTrustCert;
	}

	public static HttpsURLConnection getHttpsURLConnection(URL url) throws Exception {
		return open(url, getSSLContext(null, null, null));
	}

	/** path is a file, or a file:///android_asset/ path read from the app's assets. */
	public static HttpsURLConnection getHttpsURLConnectionWithCert(URL url, String password, String path,
			Context context) throws Exception {
		return open(url, getSSLContext(password, path, context));
	}

	private static HttpsURLConnection open(URL url, SSLContext sslContext) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		if (!sCheckTrustCert) {
			connection.setHostnameVerifier(ANY_HOST);
		}
		return connection;
	}

	/** A TLS context with the client key at path (none when path is null) and the trust rule. */
	public static SSLContext getSSLContext(String password, String path, Context context) throws Exception {
		KeyManager[] keyManagers = null;
		if (path != null) {
			char[] pw = password == null ? new char[0] : password.toCharArray();
			InputStream in = path.startsWith(ASSET_PREFIX)
					? context.getAssets().open(path.substring(ASSET_PREFIX.length()))
					: new FileInputStream(path);
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try {
				keyStore.load(in, pw);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, pw);
			keyManagers = kmf.getKeyManagers();
		}
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers, sCheckTrustCert ? null : TRUST_ALL, null);
		return sslContext;
	}
}
