/*
 * Encodes a string in the named charset and falls back to the platform default charset when that
 * name is unsupported.
 */
package com.calvoro.buyon.criss.util;

import java.io.UnsupportedEncodingException;

public final class ByteConverter {

	public static byte[] getBytesInCharset(final String data, final String charset) {

		// Null data or an empty charset name is rejected with IllegalArgumentException.
		if (data == null) throw new IllegalArgumentException("data may not be null");
		if (charset.length() == 0) throw new IllegalArgumentException("charset may not be null or empty");

		byte[] bytes;
		try {
			bytes = data.getBytes(charset);
		} catch (final UnsupportedEncodingException e) {
			bytes = data.getBytes();
		}
		return bytes;
	}
}
