// Stand-in for pjsua2's CallInfo: a snapshot of a call's state.
package org.pjsip.pjsua2;

/**
 * A call's state at one moment.
 */
public class CallInfo {
	/**
	 * Six values only; pjsua2's CallInfo also carries the call id, local URI, last status code and
	 * durations.
	 */
	private final String remoteUri;
	private final String remoteContact;
	private final pjsip_inv_state state;
	private final pjsip_role_e role;
	private final String lastReason;
	private final CallMediaInfoVector media;

	CallInfo(String remoteUri, String remoteContact, pjsip_inv_state state, pjsip_role_e role,
			String lastReason, CallMediaInfoVector media) {
		this.remoteUri = remoteUri;
		this.remoteContact = remoteContact;
		this.state = state;
		this.role = role;
		this.lastReason = lastReason;
		this.media = media;
	}

	public String getRemoteUri() {
		return remoteUri;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public pjsip_inv_state getState() {
		return state;
	}

	public String getStateText() {
		return state.text;
	}

	public pjsip_role_e getRole() {
		return role;
	}

	public String getLastReason() {
		return lastReason;
	}

	public CallMediaInfoVector getMedia() {
		return media;
	}
}
