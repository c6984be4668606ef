/*
 * Converts a Serializable to Base64 text of its Java serialization bytes and back, so objects can
 * be kept as strings.
 */
package com.teltevik.data;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a serializable object into a string that shared preferences can keep, and back.
 */
public class ObjectSerializer {

	public static String serialize(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		// NO_WRAP leaves out line breaks, and deserialize decodes with the same flag.
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	public static Object deserialize(String string) throws IOException, ClassNotFoundException {
		// Null or empty input, as from a missing preference, gives null rather than an exception.
		if (string == null || string.length() == 0) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(string, Base64.NO_WRAP)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
