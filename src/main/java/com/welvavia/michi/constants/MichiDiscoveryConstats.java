/*
 * Code strings naming the ACL, logging and device APIs.
 */
package com.welvavia.michi.constants;

public class MichiDiscoveryConstats {

	public static final String ACL_API_CODE = "michi-acl";
	public static final String LOGGING_API_CODE = "michi-logging";
	public static final String DEVICE_API_CODE = "device";
}
