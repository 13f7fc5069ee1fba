// Stand-in for pjsua2's pjsip_status_code: the SIP status codes the app and the stand-in use.
package org.pjsip.pjsua2;

/**
 * A SIP status code with its reason phrase.
 */
public enum pjsip_status_code {
	PJSIP_SC_RINGING(180, "Ringing"),
	PJSIP_SC_OK(200, "OK"),
	PJSIP_SC_UNAUTHORIZED(401, "Unauthorized"),
	PJSIP_SC_NOT_FOUND(404, "Not Found"),
	PJSIP_SC_REQUEST_TIMEOUT(408, "Request Timeout"),
	PJSIP_SC_BUSY_HERE(486, "Busy Here"),
	PJSIP_SC_REQUEST_TERMINATED(487, "Request Terminated"),
	PJSIP_SC_DECLINE(603, "Decline");

	private final int value;
	final String reason;

	pjsip_status_code(int value, String reason) {
		this.value = value;
		this.reason = reason;
	}

	public final int swigValue() {
		return value;
	}

	public static pjsip_status_code swigToEnum(int value) {
		for (pjsip_status_code code : values()) {
			if (code.value == value) {
				return code;
			}
		}
		throw new IllegalArgumentException("No enum " + pjsip_status_code.class + " with value " + value);
	}
}
