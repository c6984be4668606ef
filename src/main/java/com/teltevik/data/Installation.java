/*
 * Returns a random UUID kept as UTF-8 in a file in the app's files dir. The first call creates the
 * file and caches the string in a static field, so later calls skip the disk.
 */
package com.teltevik.data;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * A random id made once per installation of the app and kept in its files dir.
 */
public class Installation {
	private static final String INSTALLATION = "TELTEVIK_INSTALLATION";
	private static String sId;

	public static synchronized String id(Context context) {
		if (sId == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					FileOutputStream out = new FileOutputStream(installation);
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out.close();
				}
				// Reads back whatever the file holds, so an id written in an earlier run survives
				// restarts; synchronized keeps two first calls from both writing.
				RandomAccessFile in = new RandomAccessFile(installation, "r");
				byte[] bytes = new byte[(int) in.length()];
				in.readFully(bytes);
				in.close();
				sId = new String(bytes, "UTF-8");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return sId;
	}
}
