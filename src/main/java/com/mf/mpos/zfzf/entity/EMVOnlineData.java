package com.mf.mpos.zfzf.entity;

public class EMVOnlineData {
	/** The host's response data as TLV hex text. */
	private String onlineData;
	/** The host's response code; "00" approves. */
	private String responseCode;

	public String getOnlineData() { return onlineData; }
	public void setOnlineData(String onlineData) { this.onlineData = onlineData; }
	public String getResponseCode() { return responseCode; }
	public void setResponseCode(String responseCode) { this.responseCode = responseCode; }
}
