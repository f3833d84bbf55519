/*
 * Reads and writes small UTF-8 text files and names the root of shared storage. Failures are
 * absorbed: a failed read returns null, and a failed write is only logged.
 */
package com.calrolin.android.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

	/**
	 * The root of the shared storage, where markers outlive a reinstall of the app.
	 */
	public static String getRootPath(Context context) {
		// The context is not used, so the path is the same for every app.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * The file's text, or null when it can't be read.
	 */
	public static String read(File file) {
		try {
			// Any IOException, including a missing file, gives null, so a caller can't tell an
			// absent file from an unreadable one.
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static void write(File file, String text) {
		try {
			// Parent folders are created first, so a path whose folders don't exist yet can still
			// be written; an existing file is replaced whole.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Logger.error("can't write " + file + ": " + e.getMessage());
		}
	}
}
