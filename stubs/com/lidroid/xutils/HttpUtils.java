// Stand-in for xUtils 2's HttpUtils: sends the request over HttpURLConnection on a worker thread
// and calls the RequestCallBack on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

public class HttpUtils {

	private static final String BOUNDARY = "----xutilsStandInBoundary";
	private final int timeout;

	public HttpUtils() {
		this(15000);
	}

	public HttpUtils(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Returns nothing here, while xUtils' send returns an HttpHandler that can cancel the request.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		if (callBack != null)
			main.post(callBack::onStart);
		// Each request gets a new thread of its own here, rather than running on the library's
		// shared thread pool.
		new Thread(() -> {
			String body = null;
			HttpException error = null;
			try {
				body = request(method, url, params == null ? new RequestParams() : params);
			} catch (IOException e) {
				error = new HttpException(e.getMessage(), e);
			}
			if (callBack == null)
				return;
			final String result = body;
			final HttpException failure = error;
			main.post(() -> {
				if (failure == null)
					callBack.onSuccess(new ResponseInfo<String>(result));
				else
					callBack.onFailure(failure, failure.getMessage());
			});
		}).start();
	}

	private String request(HttpRequest.HttpMethod method, String url, RequestParams params) throws IOException {
		boolean post = method == HttpRequest.HttpMethod.POST;
		boolean multipart = false;
		StringBuilder query = new StringBuilder();
		for (String[] p : params.query)
			appendPair(query, p[0], p[1]);
		StringBuilder form = new StringBuilder();
		for (Object[] p : params.body) {
			if (p[1] instanceof File)
				multipart = true;
			else
				appendPair(post ? form : query, (String) p[0], (String) p[1]);
		}
		if (query.length() > 0)
			url += (url.contains("?") ? "&" : "?") + query;

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod(method.name());
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + BOUNDARY
						: "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				if (multipart)
					writeMultipart(out, params);
				else
					out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) != -1;)
				buf.write(b, 0, n);
			in.close();
			return buf.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static void appendPair(StringBuilder sb, String name, String value) throws IOException {
		if (sb.length() > 0)
			sb.append('&');
		sb.append(URLEncoder.encode(name, "UTF-8")).append('=')
				.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}

	private static void writeMultipart(OutputStream out, RequestParams params) throws IOException {
		for (Object[] p : params.body) {
			String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"";
			if (p[1] instanceof File) {
				File f = (File) p[1];
				out.write((head + "; filename=\"" + f.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				out.write(Files.readAllBytes(f.toPath()));
			} else {
				out.write((head + "\r\n\r\n" + (p[1] == null ? "" : p[1])).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
	}
}
