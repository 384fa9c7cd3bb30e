/*
 * Result of Controler.connectPos; bConnected stays false unless the socket connected.
 */
package com.mf.mpos.pub.result;

public class ConnectPosResult {
	public boolean bConnected;
}
