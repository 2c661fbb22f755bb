/*
 * Carries the status code and decoded body of one response; getSuccessContent hands back the body
 * only for a 2xx status.
 */
package com.eldanex.base.util;

import java.io.IOException;

/**
 * HTTP响应信息：状态码与内容。
 */
public class HttpResponseInfo {
	private final int status;
	private final String content;

	public HttpResponseInfo(int status, String content) {
		this.status = status;
		this.content = content;
	}

	/**
	 * @return 状态码为2xx时的内容
	 * @throws IOException
	 *             其他状态码，信息含状态码与内容
	 */
	public String getSuccessContent() throws IOException {
		// Integer division keeps the hundreds digit, so 204 gives 2 and passes while 302 gives 3
		// and throws.
		if (status / 100 != 2) {
			throw new IOException("HTTP status " + status + ": " + content);
		}
		return content;
	}
}
