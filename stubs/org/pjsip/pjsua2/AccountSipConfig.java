// Stand-in for pjsua2's AccountSipConfig: an account's SIP settings.
package org.pjsip.pjsua2;

/**
 * An account's proxies and credentials, changed in place through the returned lists.
 */
public class AccountSipConfig {
	private final StringVector proxies = new StringVector();
	private final AuthCredInfoVector authCreds = new AuthCredInfoVector();

	public StringVector getProxies() {
		return proxies;
	}

	public AuthCredInfoVector getAuthCreds() {
		return authCreds;
	}
}
