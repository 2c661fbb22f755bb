/*
 * Builds OAuth 1 signed HTTP requests for the SMS center from a URL and a parameter list, and
 * collects parameters while dropping empty values.
 */
package com.eldanex.sms.center.api.util;

import com.eldanex.base.util.HttpRequestInfo;
import com.eldanex.base.util.NameValuePair;
import com.eldanex.base.util.SecurityUtil;
import com.eldanex.base.util.StringUtil;

import java.util.ArrayList;

/**
 * 认证相关类
 */
public class AccessUtil {
	private static final String tokenSecret = "";

	public static HttpRequestInfo getOauth1HttpRequest(String url, String consumerKey, String consumerSecret, ArrayList<NameValuePair<String, String>> currentPairs) throws Exception {
		int index = url.indexOf("?");
		if (index > 0) {
			String queryStr = url.substring(index + 1);
			url = url.substring(0, index);
			for (String strPair : queryStr.split("&")) {
				// Splits on the first '=' only, so a value may hold '='.
				String[] keyValue = strPair.split("=", 2);
				// Every query pair must contain '=', or this line throws
				// ArrayIndexOutOfBoundsException.
				currentPairs.add(new NameValuePair<String, String>(keyValue[0], keyValue[1]));
			}
		}
		HttpRequestInfo request = new HttpRequestInfo().setUrl(url);
		request.getParameterList().addAll(currentPairs);
		// The signature covers every parameter already in the list, so nothing may be added to the
		// request after this call.
		request.addParameter(SecurityUtil.getOauth1Parameter(request.getUrl(), request.getMethod(), request.getParameterList(), consumerKey, consumerSecret, tokenSecret));
		return request;
	}

	public static void addParam(ArrayList<NameValuePair<String, String>> currentPairs, String name, String value) {
		if (StringUtil.isEmpty(value)) {
			return;
		}
		currentPairs.add(new NameValuePair<String, String>(name, value));
	}
}
