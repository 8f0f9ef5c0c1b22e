package com.obleria.droidlfv2.utils;

import com.obleria.droidlfv2.utils.crypto.TEA;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One-time keys for the "sec/..." services. The client posts userId to the token URL and gets a
 * fresh challenge back; the key is that challenge encrypted with TEA keyed by the password,
 * base64-encoded and made safe for a URL path ('+' to '-', '/' to '_', '=' dropped). The server
 * accepts each challenge once, so every secured request needs a new key.
 */
public class SecurityUtils {

	/**
	 * Gets the key over the caller's HttpClient, which stays usable for the secured request. A 403
	 * throws SecurityException, any other status but 200 IOException.
	 */
	public static String getOneTimeKey(HttpClient httpclient, String userId, String password, String tokenUrl)
			throws IOException {
		HttpPost post = new HttpPost(tokenUrl);
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(1);
		parameters.add(new BasicNameValuePair("userId", userId));
		post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));

		HttpResponse response = httpclient.execute(post);
		int status = response.getStatusLine().getStatusCode();
		// Reading the body also releases the connection for the next request.
		String challenge = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		checkStatus(status, tokenUrl);
		return toKey(challenge, password);
	}

	/**
	 * The same key over HttpURLConnection. proxy may be null, which opens the connection with the
	 * JVM's default proxy settings.
	 */
	public static String getOneTimeKeyNew(Proxy proxy, String userId, String password, String tokenUrl)
			throws IOException {
		URL url = new URL(tokenUrl);
		HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = connection.getOutputStream();
			try {
				os.write(("userId=" + URLEncoder.encode(userId, "UTF-8")).getBytes("UTF-8"));
			} finally {
				FileUtils.close(os);
			}

			checkStatus(connection.getResponseCode(), tokenUrl);

			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				return toKey(new String(body.toByteArray(), "UTF-8"), password);
			} finally {
				FileUtils.close(in);
			}
		} finally {
			connection.disconnect();
		}
	}

	private static void checkStatus(int status, String tokenUrl) throws IOException {
		if (status == 403) {
			throw new SecurityException();
		}
		if (status != 200) {
			throw new IOException("HTTP " + status + " for " + tokenUrl);
		}
	}

	private static String toKey(String challenge, String password) throws IOException {
		challenge = challenge.trim();
		if (challenge.length() == 0) {
			throw new IOException("Empty challenge");
		}
		String key = new String(new TEA(password, true).encrypt(challenge.getBytes("UTF-8")), "US-ASCII");
		return key.replace('+', '-').replace('/', '_').replace("=", "");
	}
}
