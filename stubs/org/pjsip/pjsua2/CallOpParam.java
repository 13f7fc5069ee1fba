// Stand-in for pjsua2's CallOpParam: the parameters of a call operation.
package org.pjsip.pjsua2;

/**
 * The status code to answer or hang up a call with (none by default).
 */
public class CallOpParam {
	pjsip_status_code statusCode;

	public CallOpParam() {
	}

	/** The stand-in has no call settings, so the default ones are always used. */
	public CallOpParam(boolean useDefaultCallSetting) {
	}

	public void setStatusCode(pjsip_status_code statusCode) {
		this.statusCode = statusCode;
	}
}
