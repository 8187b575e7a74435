/*
 * Packs a list of files into one zip archive, streaming each through an 8 KB buffer into its own
 * entry. Any IOException stops the work and is only logged.
 */
package util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper {
	private static final String LOG_TAG = "Zipper";

	/** Writes zipFile holding each of files under its own name. Errors are logged. */
	public static void zip(String[] files, String zipFile) {
		byte[] buffer = new byte[8192];
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
			try {
				for (String file : files) {
					FileInputStream in = new FileInputStream(file);
					try {
						// Entries are named by base file name alone, so two inputs with the same
						// name in different folders give a duplicate entry, which ZipOutputStream
						// rejects with an exception.
						out.putNextEntry(new ZipEntry(new File(file).getName()));
						int n;
						while ((n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
						}
						out.closeEntry();
					} finally {
						in.close();
					}
				}
			} finally {
				// Runs even after a failure, so the archive is closed with the entries written so
				// far.
				out.close();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, Log.getStackTraceString(e));
		}
	}
}
