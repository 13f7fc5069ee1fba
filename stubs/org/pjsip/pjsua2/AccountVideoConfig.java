// Stand-in for pjsua2's AccountVideoConfig: an account's video settings.
package org.pjsip.pjsua2;

/**
 * An account's video settings. Calls in the stand-in always carry an incoming video window.
 */
public class AccountVideoConfig {
	private boolean autoTransmitOutgoing;
	private boolean autoShowIncoming;

	public void setAutoTransmitOutgoing(boolean autoTransmitOutgoing) {
		this.autoTransmitOutgoing = autoTransmitOutgoing;
	}

	public void setAutoShowIncoming(boolean autoShowIncoming) {
		this.autoShowIncoming = autoShowIncoming;
	}
}
