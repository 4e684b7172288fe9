/*
 * Plain holder with no checks: every field starts null and each getter returns what its setter
 * stored. HttpCommunicationTest shows how three fields go out as headers: callId as
 * X-RshkMichi-CallerId, trackingNo as X-RshkMichi-TrackingNo and customID03 as
 * X-RshkMichi-CustomID03.
 */
package com.welvavia.michi.bean;

/**
 * Filled by the caller: the tracking values that Request sends as headers, and the discovery
 * endpoint and environment that MichiBaseClient uses to resolve a service code.
 */
public class TrackingInfo {

	private String callId;
	private String trackingNo;
	private String deviceId;
	private String sessionId;
	private String userId;
	private String customID01;
	private String customID02;
	private String customID03;
	private String discoveryEndpoint;
	/**
	 * Matched without regard to case, so "DEV" picks the dev registration. MichiBaseClientTest
	 * shows that a value no registration matches, such as "qa", resolves with the trimmed
	 * michi.default.env property instead.
	 */
	private String environment;

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getTrackingNo() {
		return trackingNo;
	}

	public void setTrackingNo(String trackingNo) {
		this.trackingNo = trackingNo;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCustomID01() {
		return customID01;
	}

	public void setCustomID01(String customID01) {
		this.customID01 = customID01;
	}

	public String getCustomID02() {
		return customID02;
	}

	public void setCustomID02(String customID02) {
		this.customID02 = customID02;
	}

	public String getCustomID03() {
		return customID03;
	}

	public void setCustomID03(String customID03) {
		this.customID03 = customID03;
	}

	public String getDiscoveryEndpoint() {
		return discoveryEndpoint;
	}

	public void setDiscoveryEndpoint(String discoveryEndpoint) {
		this.discoveryEndpoint = discoveryEndpoint;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}
}
