/*
 * Either errorBody is set, with no message, code or type, or those three are set and errorBody
 * stays null, so a handler must check which one is present. HttpCommunicationTest expects code
 * ic1001 for refused connections, timeouts and replies without a body, with type INTERNAL for the
 * first two.
 */
package com.welvavia.michi.exception;

import com.welvavia.michi.bean.ErrorBody;

/**
 * Thrown either with the decoded body of an error reply, or with a code, message and type when
 * the call itself failed.
 */
public class APIClientException extends Exception {

	private static final long serialVersionUID = 1L;

	private ErrorBody errorBody;
	private String code;
	private APIExceptionType type;

	public APIClientException(ErrorBody errorBody) {
		this.errorBody = errorBody;
	}

	public APIClientException(String code, String message, APIExceptionType type) {
		super(message);
		this.code = code;
		this.type = type;
	}

	/**
	 * The body as decoded, of the error type that the caller handed to perform.
	 */
	public ErrorBody getErrorBody() {
		return errorBody;
	}

	public String getCode() {
		return code;
	}

	public APIExceptionType getType() {
		return type;
	}
}
