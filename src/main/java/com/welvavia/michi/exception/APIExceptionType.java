/*
 * The kinds of APIClientException failure; INTERNAL, the only one, marks a call that failed
 * itself.
 */
package com.welvavia.michi.exception;

public enum APIExceptionType {
	INTERNAL
}
