/*
 * Builds an OAuth 1.0 HMAC-SHA1 signature: getOauth1Parameter appends the oauth_* parameters to
 * the caller's list, builds a base string from the method, the URL normalized by baseUri and every
 * parameter encoded by encode, then signs it. The caller's list is changed in place, and the
 * signature pair is returned rather than added to it.
 */
package com.eldanex.base.util;

import java.net.URI;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 安全工具类：OAuth 1.0 HMAC-SHA1签名（RFC 5849）。
 */
public class SecurityUtil {
	private static final SecureRandom random = new SecureRandom();

	/**
	 * 把oauth_*参数加入参数列表，并签名方法、地址与全部参数。
	 * 
	 * @param parameters
	 *            请求参数列表，加入oauth_*参数
	 * @return oauth_signature参数
	 */
	public static NameValuePair<String, String> getOauth1Parameter(String url, String method, List<NameValuePair<String, String>> parameters, String consumerKey, String consumerSecret, String tokenSecret) throws Exception {
		parameters.add(new NameValuePair<String, String>("oauth_consumer_key", consumerKey));
		// The nonce is a random 64-bit value in hex and the timestamp is in whole seconds, so two
		// requests within the same second still differ by nonce.
		parameters.add(new NameValuePair<String, String>("oauth_nonce", Long.toHexString(random.nextLong())));
		parameters.add(new NameValuePair<String, String>("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
		parameters.add(new NameValuePair<String, String>("oauth_signature_method", "HMAC-SHA1"));
		parameters.add(new NameValuePair<String, String>("oauth_version", "1.0"));
		// RFC 5849 3.4.1.3.2: encoded pairs, sorted by name, then by value.
		List<String[]> pairs = new ArrayList<String[]>();
		for (NameValuePair<String, String> pair : parameters) {
			pairs.add(new String[] { encode(pair.getName()), encode(pair.getValue()) });
		}
		// Sorting by encoded name, then encoded value, makes the result independent of insertion
		// order; pairs a=2 and a=1 come out as a=1 then a=2.
		pairs.sort(Comparator.comparing((String[] pair) -> pair[0]).thenComparing(pair -> pair[1]));
		StringBuilder normalized = new StringBuilder();
		for (String[] pair : pairs) {
			normalized.append(normalized.length() > 0 ? "&" : "").append(pair[0]).append('=').append(pair[1]);
		}
		// The joined parameter string is encoded again as a whole, so its '&' and '=' become %26
		// and %3D inside the base string.
		String baseString = method.toUpperCase() + "&" + encode(baseUri(url)) + "&" + encode(normalized.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
		String signature = Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes("UTF-8")));
		return new NameValuePair<String, String>("oauth_signature", signature);
	}

	/** RFC 5849 3.4.1.2: lower-case scheme and host, no default port, no query. */
	private static String baseUri(String url) {
		URI uri = URI.create(url);
		String scheme = uri.getScheme().toLowerCase();
		int port = uri.getPort();
		boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
		String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
		return scheme + "://" + uri.getHost().toLowerCase() + (defaultPort ? "" : ":" + port) + path;
	}

	/** RFC 5849 3.6: every byte but ALPHA, DIGIT, '-', '.', '_' and '~' as %XX. */
	private static String encode(String value) throws Exception {
		// URLEncoder writes a space as '+', leaves '*' and writes '~' as %7E; the replacements
		// turn these into %20, %2A and '~'.
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
