/*
 * Per-request options that a caller attaches with Request.setConfig; the timeout is the only one.
 */
package com.welvavia.michi.communication;

public class RequestConfig {

	/**
	 * Seconds for both connect and socket timeouts; null keeps the library defaults.
	 */
	private Integer timeout;

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}
}
