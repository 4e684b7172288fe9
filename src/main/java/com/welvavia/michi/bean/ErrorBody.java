/*
 * Holds the code and message of an error reply. HttpCommunication decodes a failed reply's body
 * into this class, or into a subclass the caller gives, and APIClientException carries the result.
 */
package com.welvavia.michi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The JSON body of an error reply. Callers that expect more fields pass their own subclass to
 * HttpCommunication.perform; fields that neither class maps are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorBody {

	private String code;
	private String message;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
