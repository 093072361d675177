/*
 * Sends HTTP GET and POST requests and turns each answer into a string, a status-code string, or a
 * body stream with its length. Every method except PostA runs its request on one lazily built
 * Apache HttpClient, whose thread-safe connection pool all requests share. The smaller Post and
 * Get overloads only reshape their arguments (name-value pairs, a single key and value, a header
 * map) and pass them on to the Post or Get that does the work. GET and download URLs are built by
 * getFullUrl, and PostA streams a file as multipart form data over HttpURLConnection.
 */
package net.dorrovel.ddl.android.net;

import android.os.Build;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.dorrovel.ddl.android.app.AppLogger;
import net.dorrovel.ddl.android.utils.LogUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpRequest {

	public static final String UTF_8 = "UTF-8";
	public static final String HTTP = "http";
	/**
	 * Built on first use by getHttpClient and then returned to every later caller.
	 */
	private static HttpClient httpClient = null;
	/**
	 * Sent as the User-Agent header by every method here except PostA.
	 */
	public static String SYSTEM_INFO = "android-ddl/4.0.0 (" + Build.MODEL
			+ ";" + Build.VERSION.RELEASE + ")";

	/**
	 * Milliseconds to wait for a free pooled connection: 2000.
	 */
	private static final int TIMEOUT_CONN = 2 * 1000;

	/**
	 * Socket read timeout in milliseconds: 200000, so a read that stays silent for 200 s fails.
	 */
	private static final int TIMEOUT_SO = 200 * 1000;

	/**
	 * Pool limit per route (host and port); no overall pool limit is set here.
	 */
	private static final int MAX_CONN_COUNT = 400;

	/**
	 * Milliseconds allowed to open a connection: 10000.
	 */
	private static final int TIMEOUT_CONNECTION = 10 * 1000;

	/**
	 * Returns the shared client, building it once with HTTP/1.1, a UTF-8 content charset, no
	 * Expect: 100-continue, the timeouts above, and plain port 80 and TLS port 443 schemes in one
	 * thread-safe connection manager.
	 */
	private static HttpClient getHttpClient() {

		if (httpClient != null) {
			return httpClient;
		}
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(params, UTF_8);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUseExpectContinue(params, false);
		ConnManagerParams.setTimeout(params, TIMEOUT_CONN);
		ConnPerRouteBean connPerRouteBean = new ConnPerRouteBean(MAX_CONN_COUNT);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRouteBean);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_SO);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme(HTTP.toUpperCase(), PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("HTTPS", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		httpClient = new DefaultHttpClient(manager, params);
		return httpClient;
	}

	/********************************************************
	 * 发送数据 *
	 * */
	public static String Post(String URL, List<NameValuePair> params) {
		// Sends no extra headers. Null comes back when UTF-8 encoding is refused or when the
		// delegated Post yields null.
		HttpEntity entity;
		try {
			// Form-encodes the pairs; for example, name = "a b" and id = 7 give the body
			// name=a+b&id=7.
			entity = new UrlEncodedFormEntity(params, UTF_8);
			return Post(URL,entity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Keeps the pairs in the order given; with no pairs the body is empty.
	 */
	public static String Post(String URL, NameValuePair... nvps) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (NameValuePair nvp : nvps) {
			params.add(nvp);
		}
		return Post(URL, params);
	}

	/**
	 * Wraps the single key and value in a map so this call shares Get's query building and answer
	 * handling.
	 */
	public static String Get(String url, String key, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		return Get(url, params);
	}

	/**
	 * Receives the request object just before it is executed; of a varargs callback list, only the
	 * first is used.
	 */
	public static interface AbortPost {
		public void abort(HttpPost httpPost);
	}

	/**
	 * Passes an empty header map, so only User-Agent is added.
	 */
	public static String Post(String url, HttpEntity httpEntity,
			AbortPost... abortPost) {
		return Post(url, httpEntity, new HashMap<String, String>(), abortPost);
	}
	
	
	
	/**
	 * Returns null when the path is not an existing regular file or the status is not 200;
	 * otherwise it returns the first line of the reply.
	 */
	public static String PostA(String RequestURL, Map<String, String> param,
			String uploadFile) throws IOException {
		File file = new File(uploadFile);
		if (!(file.exists() && file.isFile())) {
			return null;
		}
		// Opens its own HttpURLConnection, so the shared pool, its timeouts and SYSTEM_INFO do not
		// apply here.
		URL url = new URL(RequestURL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);

		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");

		String BOUNDARY = "----------" + System.currentTimeMillis(); // 上传文件的分隔符

		conn.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + BOUNDARY);

		StringBuilder sb = new StringBuilder();

		// Writes the text parts before the file part; each part is a boundary line, a
		// Content-Disposition line, a blank line, then the value and CRLF.
		addParams(sb, BOUNDARY, param);

		/**
		 * 这里重点注意： name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件 filename是文件的名字，包含后缀名的
		 * 比如:abc.png
		 */
		sb.append("--");
		sb.append(BOUNDARY);
		sb.append("\r\n");
		sb.append("Content-Disposition: form-data;name=\"file\";"
				+ "filename=\"" + file.getName() + "\"" + "\r\n");
		sb.append("Content-Type:application/octet-stream\r\n\r\n");

		// Encodes field values and the file name as UTF-8 bytes.
		byte[] head = sb.toString().getBytes("utf-8");

		// 获得输出流
		OutputStream out = new DataOutputStream(conn.getOutputStream());
		// 输出表头
		out.write(head);

		// 文件正文部分
		// 把文件已流文件的方式 推入到url中
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		// Copies the file in 1 KB chunks, writing only as many bytes as each read returned, so the
		// last short chunk is not padded.
		int bytes = 0;
		byte[] bufferOut = new byte[1024];
		while ((bytes = in.read(bufferOut)) != -1) {
			out.write(bufferOut, 0, bytes);
		}
		in.close();
		// 结尾部分
		byte[] foot = ("\r\n" + "--" + BOUNDARY + "--" + "\r\n")
				.getBytes("utf-8");// 定义最后数据分隔线，即--加上BOUNDARY再加上--。

		out.write(foot);

		out.flush();
		out.close();

		int res = conn.getResponseCode();
		// Any status other than 200 gives null, and the reply body is not read.
		if (res == HttpURLConnection.HTTP_OK) {
			InputStreamReader inputReader = new InputStreamReader(conn.getInputStream());
			BufferedReader reader = new BufferedReader(inputReader);

			// Only the first line is returned; an empty body gives null.
			return reader.readLine();
		} else {
			return null;
		}

	}
	
	/**
	 * Adds one part per entry in the map's iteration order; an empty map adds nothing, and keys
	 * and values are written without escaping.
	 */
	public static void addParams(StringBuilder sb, String BOUNDARY,
			Map<String, String> param) {
		for (Entry<String, String> e : param.entrySet()) {
			sb.append("--");
			sb.append(BOUNDARY);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data;name=\"" + e.getKey()
					+ "\"\r\n\r\n");
			sb.append(e.getValue() + "\r\n");
		}

	}

	/**
	 * Follows the same steps and answer mapping as the header-map Post, but sends a multipart
	 * Content-Type whose boundary must match the one inside httpEntity.
	 */
	public static String PostTest(String url, HttpEntity httpEntity,
			String BOUNDARY, AbortPost... abortPost) {
		String responseStr = null;
		AbortPost abort = null;
		// Extra callbacks beyond the first are ignored.
		if (abortPost.length > 0) {
			abort = abortPost[0];
		}
		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(url);
			httpPost.addHeader("Connection", "Keep-Alive");
			httpPost.addHeader("Charset", "UTF-8");
			httpPost.addHeader("User-Agent", SYSTEM_INFO);
			httpPost.addHeader("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			httpPost.setEntity(httpEntity);
			// The callback runs before execute, so it gets the request while it is still unsent.
			if (abort != null) {
				abort.abort(httpPost);
			}
			HttpClient httpClient = getHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int code = httpResponse.getStatusLine().getStatusCode();
			// Reports a 403, or any answer that carries a ddl-auth header whatever its status, as
			// the string "403".
			if (code == HttpStatus.SC_FORBIDDEN
					|| httpResponse
							.containsHeader("ddl-auth")) {
				responseStr = String.valueOf(HttpStatus.SC_FORBIDDEN);
			} else if (code == HttpStatus.SC_UNAUTHORIZED) {
				responseStr = String.valueOf(HttpStatus.SC_UNAUTHORIZED);
			} else if (code == HttpStatus.SC_OK) {
				// Gives null for a 200 with no entity and for unlisted codes such as 500.
				HttpEntity resEntity = httpResponse.getEntity();
				if (resEntity != null) {
					responseStr = EntityUtils.toString(resEntity, UTF_8);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			String msg = e.getMessage();

			// Only this exact message becomes "shutdown"; any other I/O error leaves null.
			if (msg != null && msg.equals("Connection already shutdown")) {
				responseStr = "shutdown";
			}

		} finally {
			// Runs on every path after any body has already been read into a string, so aborting
			// here discards nothing the caller needs.
			if (httpPost != null) {
				// 释放连接
				httpPost.abort();
			}

		}

		return responseStr;
	}

	/**
	 * Answers with "403", "401", the UTF-8 body for 200, "shutdown" for a shut-down connection, or
	 * null for anything else.
	 */
	public static String Post(String url, HttpEntity httpEntity,
			Map<String, String> headerParams, AbortPost... abortPost) {
		String responseStr = null;
		AbortPost abort = null;
		if (abortPost.length > 0) {
			abort = abortPost[0];
		}
		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(url);
			httpPost.addHeader("User-Agent", SYSTEM_INFO);
			// addHeader appends rather than replaces, so a map entry named User-Agent adds a
			// second such header.
			for (Entry<String, String> headerParam : headerParams.entrySet()) {
				httpPost.addHeader(headerParam.getKey(), headerParam.getValue());
			}
			httpPost.setEntity(httpEntity);
			if (abort != null) {
				abort.abort(httpPost);
			}
			HttpClient httpClient = getHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int code = httpResponse.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_FORBIDDEN
					|| httpResponse
							.containsHeader("ddl-auth")) {
				responseStr = String.valueOf(HttpStatus.SC_FORBIDDEN);
			} else if (code == HttpStatus.SC_UNAUTHORIZED) {
				responseStr = String.valueOf(HttpStatus.SC_UNAUTHORIZED);
			} else if (code == HttpStatus.SC_OK) {
				HttpEntity resEntity = httpResponse.getEntity();
				if (resEntity != null) {
					responseStr = EntityUtils.toString(resEntity, UTF_8);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			String msg = e.getMessage();

			if (msg != null && msg.equals("Connection already shutdown")) {
				responseStr = "shutdown";
			}

		} finally {
			if (httpPost != null) {
				// 释放连接
				httpPost.abort();
			}

		}

		return responseStr;
	}

	/********************************************************
	 * 参数为Map *
	 * */
	public static String Get(String url, Map<String, String> params) {
		// Unlike Post, a 403 or a ddl-auth header gets no special string here; any exception is
		// logged and gives null.
		try {
			url = getFullUrl(url, params);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("User-Agent", SYSTEM_INFO);
			HttpClient httpClient = getHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpGet);
			int code = httpResponse.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_UNAUTHORIZED) {
				httpGet.abort();
				return String.valueOf(HttpStatus.SC_UNAUTHORIZED);
			} else if (code == HttpStatus.SC_OK) {
				// Reads the body to its end before returning.
				return EntityUtils.toString(httpResponse.getEntity(), UTF_8);
			}
			// An answer that is not read is aborted, which gives its pooled connection back.
			httpGet.abort();
		} catch (Exception e) {
			AppLogger.e("ddl", e);
		}
		return null;
	}

	/**
	 * Receives the GET before it runs; DownLoad accepts null here.
	 */
	public static interface AbortGet {
		public void abort(HttpGet httpGet);
	}

	/**
	 * On 200 or 206 returns a map holding "len" (a Long, negative when the length is unknown) and
	 * "stream" (the open body), which the caller reads and closes; on any other status or an I/O
	 * error it returns null.
	 */
	public static Map<String, Object> DownLoad(String url,
			Map<String, String> params, long begin, long end,
			AbortGet abortGet) {
		try {
			url = getFullUrl(url, params);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("User-Agent", SYSTEM_INFO);
			// An end of 0 requests the whole file. Otherwise the range is inclusive: begin 1000 and
			// end 5000 send "bytes=1000-4999".
			if (end != 0) {
				// 断点续传：请求指定字节范围
				httpGet.addHeader("Range", "bytes=" + begin + "-"
						+ (end - 1));
			}
			HttpClient httpClient = getHttpClient();
			if (abortGet != null) {
				abortGet.abort(httpGet);
			}
			HttpResponse httpResponse = httpClient.execute(httpGet);
			int code = httpResponse.getStatusLine().getStatusCode();
			// Reports a 401 by writing oauth = "401" into the caller's map, which must therefore
			// be mutable; the method itself still returns null.
			if (code == HttpStatus.SC_UNAUTHORIZED) {
				params.put("oauth", String.valueOf(HttpStatus.SC_UNAUTHORIZED));
			}
			// Accepts 206 because a Range header lets the server answer with only that part.
			if (code == HttpStatus.SC_OK || code == HttpStatus.SC_PARTIAL_CONTENT) {
				HttpEntity resEntity = httpResponse.getEntity();
				long len = resEntity.getContentLength();
				LogUtils.i("test", "下载文件长度 len" + len);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("len", len);
				map.put("stream", resEntity.getContent());
				return map;
			}
			// Any other answer is not read; aborting gives its pooled connection back.
			httpGet.abort();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends no Range header and treats only 200 as success, so a 206 answer gives null here.
	 */
	public static Map<String, Object> DownLoad(String url,
			Map<String, String> params, AbortGet abortGet) {
		try {
			url = getFullUrl(url, params);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("User-Agent", SYSTEM_INFO);
			HttpClient httpClient = getHttpClient();

			if (abortGet != null) {
				abortGet.abort(httpGet);
			}
			HttpResponse httpResponse = httpClient.execute(httpGet);
			int code = httpResponse.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_UNAUTHORIZED) {
				params.put("oauth", String.valueOf(HttpStatus.SC_UNAUTHORIZED));
			}
			if (code == HttpStatus.SC_OK) {
				HttpEntity resEntity = httpResponse.getEntity();
				long len = resEntity.getContentLength();
				AppLogger.i("下载文件长度 len" + len);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("len", len);
				map.put("stream", resEntity.getContent());
				return map;
			}
			// Any other answer is not read; aborting gives its pooled connection back.
			httpGet.abort();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Adds keys as given and values URL-encoded in UTF-8; for example, base "/f" with q = "a b"
	 * gives "/f?q=a+b". A null or empty map leaves the URL unchanged.
	 */
	public static String getFullUrl(String url, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(url);
		if (params != null && params.size() > 0) {
			sb.append("?");
			for (Entry<String, String> entry : params.entrySet()) {
				String value = null;
				try {
					value = URLEncoder.encode(entry.getValue(), UTF_8);
				} catch (UnsupportedEncodingException e) {
					// Falls back to the raw value when UTF-8 is refused.
					value = entry.getValue();
				}
				sb.append(entry.getKey()).append("=").append(value).append("&");
			}
			// Drops the trailing & left by the last pair.
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

}
