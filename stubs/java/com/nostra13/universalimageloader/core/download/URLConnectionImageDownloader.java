/*
 * Stand-in for Universal Image Loader's URLConnectionImageDownloader, which no served version of
 * the library holds: it opens the image's URL with a URLConnection and the two timeouts given.
 */
package com.nostra13.universalimageloader.core.download;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class URLConnectionImageDownloader implements ImageDownloader {
	private final int connectTimeout;
	private final int readTimeout;

	public URLConnectionImageDownloader(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException {
		URLConnection connection = new URL(imageUri).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		return new BufferedInputStream(connection.getInputStream());
	}
}
