package com.dorrevel.clubdroid;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one file as the raw body of an HTTP POST on its own thread. The observer hears 1 when the
 * post starts, 2 when the server answered with a 2xx code and 3 on any other answer or error, each
 * on the main thread so it may touch views.
 */
public class HttpFilePoster extends Thread {
	private String LOG_NAME = "HttpFilePoster";
	private String url;
	private String filePath;
	private HttpFilePosterObserver observer;
	private Handler handler = new Handler(Looper.getMainLooper());
	private volatile String serverResponse = "";

	public HttpFilePoster(String url, String filePath, HttpFilePosterObserver observer) {
		this.url = url;
		this.filePath = filePath;
		this.observer = observer;
	}

	/**
	 * The server's reply body, error replies included; after a failure without a reply, the
	 * exception's text. Empty until the post ends.
	 */
	public String getServerResponse() {
		return serverResponse;
	}

	public void run() {
		report(1);
		HttpURLConnection connection = null;
		try {
			File file = new File(filePath);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setFixedLengthStreamingMode((int) file.length());
			OutputStream out = connection.getOutputStream();
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			int code = connection.getResponseCode();
			InputStream reply = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			if (reply != null) {
				for (int n; (n = reply.read(buffer)) != -1;) {
					text.write(buffer, 0, n);
				}
				reply.close();
			}
			serverResponse = text.toString("UTF-8");
			Log.i(LOG_NAME, "Posted " + filePath + " to " + url + "> " + code);
			report(code / 100 == 2 ? 2 : 3);
		} catch (Exception e) {
			Log.e(LOG_NAME, "Post failed> " + e);
			serverResponse = e.toString();
			report(3);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void report(final int stat) {
		handler.post(new Runnable() {
			public void run() {
				observer.statusUpdated(stat);
			}
		});
	}
}
