/*
 * Holds string names shared across the library. These are the tracking headers that Request fills
 * from TrackingInfo, headers for caller and API credentials, query parameter names for the API key
 * and access token, and attribute keys prefixed with the package namespace.
 */
package com.welvavia.michi.constants;

public class MichiConstants {

	//Headers con los que se manejan información para trazabilidad de las transacciones
	public static final String HEADER_CALLER_ID = "X-RshkMichi-CallerId";
	public static final String HEADER_TRACKING_NO = "X-RshkMichi-TrackingNo";
	public static final String HEADER_SESSION_ID = "X-RshkMichi-SessionId";
	public static final String HEADER_DEVICE_ID = "X-RshkMichi-DeviceId";
	public static final String HEADER_USER_ID = "X-RshkMichi-UserId";
	public static final String HEADER_CUSTOM_ID_01 = "X-RshkMichi-CustomID01";
	public static final String HEADER_CUSTOM_ID_02 = "X-RshkMichi-CustomID02";
	public static final String HEADER_CUSTOM_ID_03 = "X-RshkMichi-CustomID03";

	/**
	 * Credential headers, kept apart from the tracking headers above; the Request constructor sets
	 * none of them.
	 */
	public static final String HEADER_CALLER_API_KEY = "X-Caller-Api-Key";
	public static final String HEADER_CALLER_API_CODE = "X-Caller-Api-Code";
	public static final String HEADER_API_KEY = "X-RshkMichi-ApiKey";
	public static final String HEADER_ACCESS_TOKEN = "X-RshkMichi-AccessToken";

	public static final String PARAM_API_KEY = "api_key";
	public static final String PARAM_ACCESS_TOKEN = "access_token";

	public static final String ATTRIBUTE_CONTEXT = "com.welvavia.michi.ctx";
    public static final String ATTRIBUTE_EXCEPTION = "com.welvavia.michi.ex";
	public static final String ATTRIBUTE_LOGENTRY_FUTURE = "com.welvavia.michi.logentry.future";
}
