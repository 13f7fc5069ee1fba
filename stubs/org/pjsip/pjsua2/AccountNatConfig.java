// Stand-in for pjsua2's AccountNatConfig: an account's NAT traversal settings.
package org.pjsip.pjsua2;

/**
 * An account's NAT settings. The stand-in has no network, so they change nothing.
 */
public class AccountNatConfig {
	private boolean iceEnabled;

	public void setIceEnabled(boolean iceEnabled) {
		this.iceEnabled = iceEnabled;
	}
}
