// Stand-in for pjsua2's OnRegStateParam: the result of a registration.
package org.pjsip.pjsua2;

/**
 * A registration's status code with its reason, and the expiration granted (0 when none).
 */
public class OnRegStateParam {
	private final pjsip_status_code code;
	private final long expiration;

	OnRegStateParam(pjsip_status_code code, long expiration) {
		this.code = code;
		this.expiration = expiration;
	}

	public pjsip_status_code getCode() {
		return code;
	}

	public String getReason() {
		return code.reason;
	}

	public long getExpiration() {
		return expiration;
	}
}
