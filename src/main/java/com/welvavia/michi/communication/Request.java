/*
 * Describes one outgoing API call through chained setters that return the same instance: URL, HTTP
 * method, headers, query params, ordered path segments and a key/value body. The constructor
 * always sets a JSON Accept header and, when tracking info is given, the tracking headers. The
 * header, param, path-param and body maps stay null until their first add, so their getters may
 * return null. The config is created on first read.
 */
package com.welvavia.michi.communication;

import com.welvavia.michi.bean.TrackingInfo;
import com.welvavia.michi.constants.MichiConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Request {

	public enum Method {
		GET,
		POST,
		DELETE,
		PUT
	}

	private String url;
	private Map<String, String> headers;
	private Map<String, String> params;
	/**
	 * Keys give segment order: adding 2 then 1 iterates as 1, 2. A repeated key replaces the
	 * earlier value.
	 */
	private SortedMap<Integer, String> pathParams; //Para acceder luego de forma ordenada (TreeMap)
	private Map<String, Object> requestBody;
	/**
	 * Stays GET unless setMethod is called.
	 */
	private Method method = Method.GET;
	private RequestConfig config;

	public Request(TrackingInfo info) {
		addHeader("Accept", "application/json");
		// With null info only the Accept header exists; otherwise every tracking header is put,
		// even when its value is null.
		if (info != null) {
			addHeader(MichiConstants.HEADER_CALLER_ID, info.getCallId());
			addHeader(MichiConstants.HEADER_TRACKING_NO, info.getTrackingNo());
			addHeader(MichiConstants.HEADER_DEVICE_ID, info.getDeviceId());
			addHeader(MichiConstants.HEADER_SESSION_ID, info.getSessionId());
			addHeader(MichiConstants.HEADER_USER_ID, info.getUserId());
			addHeader(MichiConstants.HEADER_CUSTOM_ID_01, info.getCustomID01());
			addHeader(MichiConstants.HEADER_CUSTOM_ID_02, info.getCustomID02());
			addHeader(MichiConstants.HEADER_CUSTOM_ID_03, info.getCustomID03());
		}
	}

	public String getUrl() {
		return url;
	}

	public Request setUrl(String url) {
		this.url = url;
		return this;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * The same name overwrites the earlier value, so a later call can replace a tracking header.
	 */
	public Request addHeader (String headerName, String headerValue) {
		if(headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put(headerName, headerValue);
		return this;
	}

	public Request addParam (String paramName, String paramValue) {
		if(params == null) {
			params = new HashMap<String, String>();
		}
		params.put(paramName, paramValue);
		return this;
	}
	
	public Method getMethod () {
		return this.method;
	}

	public Request setMethod (Method method) {
		this.method = method;
		return this;
	}
	
	public Request addPathParam (Integer paramOrder, String paramValue) {
		if(pathParams == null) {
			pathParams = new TreeMap<Integer,String>();
		}
		pathParams.put(paramOrder, paramValue);
		return this;
	}
	
	/**
	 * Null until addPathParam has been called once.
	 */
	public SortedMap<Integer, String> getPathParams() {
		return pathParams;
	}

	public Request addRequestBody (String key, Object requestBody) {
		if(this.requestBody == null) {
			this.requestBody = new HashMap<String,Object>();
		}
		this.requestBody.put(key, requestBody);
		return this;
	}
	
	public Map<String, Object> getRequestBody() {
		return requestBody;
	}

	/**
	 * Creates an empty config on first read so callers can change it directly; after
	 * setConfig(null), the next read creates a fresh one.
	 */
	public RequestConfig getConfig() {
		if (config == null) {
			config = new RequestConfig();
		}
		return config;
	}

	public void setConfig(RequestConfig config) {
		this.config = config;
	}
}
