package com.obleria.droidlfv2.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Plain GET requests through a caller's HttpClient; the caller shuts the client down.
 */
public class WebUtils {

	/**
	 * The body of url as text (UTF-8 unless the response names a charset). A status other than 200
	 * throws IOException.
	 */
	public static String getWebContent(HttpClient httpclient, String url) throws IOException, ParseException {
		HttpResponse response = httpclient.execute(new HttpGet(url));
		HttpEntity entity = response.getEntity();
		int status = response.getStatusLine().getStatusCode();
		if (status != 200) {
			EntityUtils.consume(entity);
			throw new IOException("HTTP " + status + " for " + url);
		}
		return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
	}

	/**
	 * Saves the body of url into dest, creating its directory if needed. A status other than 200
	 * throws IOException and leaves dest untouched.
	 */
	public static void download(HttpClient httpclient, String url, File dest) throws IOException, ClientProtocolException {
		HttpResponse response = httpclient.execute(new HttpGet(url));
		HttpEntity entity = response.getEntity();
		int status = response.getStatusLine().getStatusCode();
		if (status != 200 || entity == null) {
			EntityUtils.consume(entity);
			throw new IOException("HTTP " + status + " for " + url);
		}
		File dir = dest.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = entity.getContent();
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			FileUtils.close(out);
			FileUtils.close(in);
		}
	}
}
