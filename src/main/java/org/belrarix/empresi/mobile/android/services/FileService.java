/*
 * Static helpers that resolve the app's external files folders by subfolder name: database, config
 * and tmp. getDir adds a trailing slash so callers can append a file name, as DATABASE_NAME does.
 * Attachment files live in tmp, which cleanTempDir empties.
 */
package org.belrarix.empresi.mobile.android.services;

import com.obleria.droidlfv2.utils.FileUtils;

import java.io.File;

import org.belrarix.empresi.mobile.android.application.App;

public final class FileService {
	public static final String DATABASE_PATH = "database";
	public static final String CONFIG_PATH = "config";
	public static final String TMPFILE_PATH = "tmp";
	
	public static File getTempFile(String name) {
		return new File(FileService.getDirAsFile(TMPFILE_PATH), name);
	}
	public static String getDir(String dir) {
		return App.getInstance().getExternalFilesDir(dir).getAbsolutePath()+"/";
	}
	public static File getDirAsFile(String dir) {
		return App.getInstance().getExternalFilesDir(dir);
	}
	public static void cleanTempDir() {
		FileUtils.cleanDirectory(getDirAsFile(TMPFILE_PATH));
	}
}
