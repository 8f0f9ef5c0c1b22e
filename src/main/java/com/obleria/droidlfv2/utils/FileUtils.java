package com.obleria.droidlfv2.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	public static byte[] getFileAsBytes(File file) throws IOException {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			close(in);
		}
	}

	/**
	 * Closes quietly; null is ignored and a failure to close is swallowed.
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Deletes everything inside the directory, sub-directories included, and keeps the directory.
	 * A null or missing directory is ignored.
	 */
	public static void cleanDirectory(File dir) {
		if (dir == null) return;
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) {
				cleanDirectory(f);
			}
			f.delete();
		}
	}
}
