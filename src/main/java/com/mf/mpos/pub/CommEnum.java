/*
 * Enums whose ordinal Controler writes as a byte into command frames, so reordering or inserting
 * constants changes what the terminal receives. COMMRET is the transport outcome of a command, and
 * each value carries Chinese display text.
 */
package com.mf.mpos.pub;

public class CommEnum {
	public enum CONNECTMODE { BLUETOOTH }
	public enum MACALG { EBC, ENCRYPTION_MAC_X99 }
	public enum TRANSTYPE { FUNC_SALE, FUNC_BALANCE }
	public enum KEKTYPE { DOUBLE }
	public enum MAINKEYENCRYPT { KEK }
	public enum KEYINDEX { INDEX0 }
	public enum MAINKEYTYPE { DOUBLE }
	public enum WORKKEYTYPE { DOUBLE }
	public enum ICAIDACTION { ADD }
	public enum ICPUBLICKEYACTION { ADD }
	public enum EMVDEALONLINERSP { SUCC, FAIL }

	public enum COMMRET {
		NOERROR("成功"), NOTCONNECTED("设备未连接"), TIMEOUT("设备应答超时"), ERRFRAME("设备应答数据错误");

		private final String displayName;

		COMMRET(String displayName) {
			this.displayName = displayName;
		}

		public String toDisplayName() {
			return displayName;
		}
	}
}
