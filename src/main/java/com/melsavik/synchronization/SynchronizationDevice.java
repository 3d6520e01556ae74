/*
 * Describes one device taking part in synchronization: its id, name, platform code, premium flag,
 * token, version, last-update marker and status. All of these can be read and replaced through
 * getters and setters. Gson maps deviceId to the key device_id, and the other fields use their own
 * names.
 */
package com.melsavik.synchronization;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SynchronizationDevice implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The explicit key device_id differs from the field name. Renaming the field keeps the JSON
	 * key, but changing the annotation does not.
	 */
	@SerializedName("device_id")
	private String deviceId;
	
	private String deviceName;
	
	private Integer platform;
	
	private Boolean premium;
	
	private String token;
	
	private String version;
	
	/**
	 * Starts as "-1" because neither constructor assigns it. It stays that way until
	 * setCounterLastupdate replaces it.
	 */
	private String counterLastupdate = "-1";
	
	private Integer status; 
	
	/**
	 * Leaves status null.
	 */
	public SynchronizationDevice(String deviceId, String deviceName,
			Integer platform, Boolean premium, String token, String version) {
		super();
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.platform = platform;
		this.premium = premium;
		this.token = token;
		this.version = version;
	}
	
	/**
	 * Sets the same fields as the constructor above, plus status.
	 */
	public SynchronizationDevice(String deviceId, String deviceName,
			Integer platform, Boolean premium, String token, String version, Integer status) {
		super();
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.platform = platform;
		this.premium = premium;
		this.token = token;
		this.version = version;
		this.status = status;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public Integer getPlatform() {
		return platform;
	}

	public void setPlatform(Integer platform) {
		this.platform = platform;
	}

	public Boolean getPremium() {
		return premium;
	}

	public void setPremium(Boolean premium) {
		this.premium = premium;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCounterLastupdate() {
		return counterLastupdate;
	}

	public void setCounterLastupdate(String counterLastupdate) {
		this.counterLastupdate = counterLastupdate;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
	
}
