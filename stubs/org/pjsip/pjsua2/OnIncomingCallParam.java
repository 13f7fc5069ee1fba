// Stand-in for pjsua2's OnIncomingCallParam: an incoming call to an account.
package org.pjsip.pjsua2;

/**
 * The id of an incoming call, to bind a Call object to.
 */
public class OnIncomingCallParam {
	private final int callId;

	OnIncomingCallParam(int callId) {
		this.callId = callId;
	}

	public int getCallId() {
		return callId;
	}
}
