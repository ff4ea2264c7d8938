package com.galrirex.client.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole stream and hands it on with every occurrence of search replaced by replace
 * (both plain ASCII).
 */
public class SearchAndReplaceInputStream extends FilterInputStream {

	public SearchAndReplaceInputStream(InputStream in, String search, String replace) throws IOException {
		super(new ByteArrayInputStream(readAll(in, search, replace)));
	}

	private static byte[] readAll(InputStream in, String search, String replace) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		// ISO-8859-1 maps each byte to one char and back, so multi-byte text passes unchanged.
		return out.toString("ISO-8859-1").replace(search, replace).getBytes("ISO-8859-1");
	}
}
