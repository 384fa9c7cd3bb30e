/*
 * Plain holder of four terminal details as public strings.
 */
package com.mf.mpos.flm;

public class Device {
	public String batteryPercentage;
	public String terminalId;
	public String psamNo;
	public String softVersion;
}
