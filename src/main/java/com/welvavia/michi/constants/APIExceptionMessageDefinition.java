/*
 * Pairs an error code with a message key, both read through getters.
 */
package com.welvavia.michi.constants;

public interface APIExceptionMessageDefinition {

	public String getCode();
	public String getMessageKey();
}
