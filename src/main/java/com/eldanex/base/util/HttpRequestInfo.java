/*
 * Holds the target address, the timeout in milliseconds and an ordered list of form parameters for
 * one request that HttpUtil.request sends; setUrl and setTimeout return this so that calls can be
 * chained.
 */
package com.eldanex.base.util;

import java.util.ArrayList;

/**
 * HTTP请求信息：地址、超时与参数，以POST发送。
 */
public class HttpRequestInfo {
	private String url;
	/** 超时，单位毫秒 */
	private int timeout;
	/**
	 * Parameters keep the order they were added in and may repeat a name; getParameterList returns
	 * this same list, so anything added through it is sent too.
	 */
	private final ArrayList<NameValuePair<String, String>> parameterList = new ArrayList<NameValuePair<String, String>>();

	public String getUrl() {
		return url;
	}

	public HttpRequestInfo setUrl(String url) {
		this.url = url;
		return this;
	}

	public int getTimeout() {
		return timeout;
	}

	public HttpRequestInfo setTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	public String getMethod() {
		return "POST";
	}

	public ArrayList<NameValuePair<String, String>> getParameterList() {
		return parameterList;
	}

	public void addParameter(NameValuePair<String, String> parameter) {
		parameterList.add(parameter);
	}
}
