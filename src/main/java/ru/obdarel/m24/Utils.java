/*
 * Static network and device helpers: a reachability probe of the content server, an XML fetch and
 * parse used for the feed and the action-bar data, the kind of active connection, an MD5 hex
 * digest and a Uri-to-path lookup. They keep no state between calls.
 */
package ru.obdarel.m24;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.w3c.dom.Document;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilderFactory;

public class Utils {
	/**
	 * Milliseconds, applied separately to connecting and to reading, so one probe can wait up to
	 * about twice this long.
	 */
	private static final int ONLINE_TIMEOUT = 3000;

	/**
	 * Online means that the content server at MainActivity.XML_URL answers.
	 */
	public static boolean isOnline() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(MainActivity.XML_URL).openConnection();
			connection.setConnectTimeout(ONLINE_TIMEOUT);
			connection.setReadTimeout(ONLINE_TIMEOUT);
			// HEAD fetches no body. Any HTTP status, even an error code, counts as online; only an
			// IOException, such as a refused connection or a timeout, counts as offline.
			connection.setRequestMethod("HEAD");
			connection.getResponseCode();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/** The XML document at url: the feed or the weather data. */
	public static Document readXml(String url) throws Exception {
		// The stream is closed even when parsing throws, and the exception goes on to the caller.
		InputStream in = new URL(url).openStream();
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}

	/**
	 * 2 for Wi-Fi, 1 for a mobile network, 0 for none.
	 */
	public static int getConnectionType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return 0;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return 2;
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return 1;
		// A connected network of any other type, such as Ethernet, also reports 0.
		return 0;
	}

	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			// For a Byte argument %02x formats the unsigned value, so each of the 16 digest bytes
			// gives two lowercase hex digits and the result is 32 characters; a byte of -1 gives
			// ff.
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The file path behind a picked item: a file Uri's path, or a content Uri's _data column; ""
	 * when neither gives one.
	 */
	public static String getPath(Context context, Uri uri) throws URISyntaxException {
		// A null scheme matches neither branch and falls through to "".
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst() && cursor.getString(0) != null)
						return cursor.getString(0);
				} finally {
					cursor.close();
				}
			}
		}
		return "";
	}
}
