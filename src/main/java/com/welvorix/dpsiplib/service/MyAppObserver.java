/*
 * Lets the application learn of registration results, incoming calls, call and media state
 * changes, and buddy state.
 */
package com.welvorix.dpsiplib.service;

import org.pjsip.pjsua2.pjsip_status_code;

public interface MyAppObserver {
	public void notifyRegState(pjsip_status_code code, String reason, int expiration);
	public void notifyIncomingCall(MyCall call);
	public void notifyCallState(MyCall call);
	public void notifyCallMediaState(MyCall call);
	public void notifyBuddyState(MyBuddy buddy);
}
