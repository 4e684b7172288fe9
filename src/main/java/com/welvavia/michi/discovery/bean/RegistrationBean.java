/*
 * Plain holder of the three strings of one registration. MichiBaseClientTest lists a dev and a
 * prod registration per code and expects the chosen one's urlService back from getApiUrl.
 */
package com.welvavia.michi.discovery.bean;

/**
 * One registration of a service code, as the discovery service lists it.
 */
public class RegistrationBean {

	private String instanceId;
	private String serverId;
	private String urlService;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getUrlService() {
		return urlService;
	}

	public void setUrlService(String urlService) {
		this.urlService = urlService;
	}
}
