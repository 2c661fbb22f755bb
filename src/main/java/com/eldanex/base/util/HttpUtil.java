/*
 * Sends a request as a UTF-8 form body over HttpURLConnection and reads the whole reply into an
 * HttpResponseInfo whatever its status, leaving callers to decide on failure through
 * getSuccessContent.
 */
package com.eldanex.base.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP工具类，使用JDK的HttpURLConnection。
 */
public class HttpUtil {

	/**
	 * 发送请求，参数以UTF-8表单作为请求体。
	 * 
	 * @return 状态码与内容
	 */
	public static HttpResponseInfo request(HttpRequestInfo request) throws Exception {
		StringBuilder body = new StringBuilder();
		for (NameValuePair<String, String> pair : request.getParameterList()) {
			// Separators go only between pairs, so parameters a=1 and b=2 give "a=1&b=2", and no
			// parameters give an empty body.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		try {
			connection.setRequestMethod(request.getMethod());
			// One timeout bounds both connecting and each read; with HttpURLConnection a value of
			// 0 means no limit.
			connection.setConnectTimeout(request.getTimeout());
			connection.setReadTimeout(request.getTimeout());
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// A status of 400 or above has its body in the error stream.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// getErrorStream can return null when the reply has no body, which leaves the content
			// empty.
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					content.write(buffer, 0, n);
				}
				in.close();
			}
			return new HttpResponseInfo(status, content.toString("UTF-8"));
		} finally {
			// Runs even when writing or reading throws, so the connection is always released.
			connection.disconnect();
		}
	}
}
