// Stand-in for pjsua2's AuthCredInfo: a credential of an account.
package org.pjsip.pjsua2;

/**
 * A credential. The stand-in server accepts a registration when the account has a credential for
 * its own user, so only the user name is kept.
 */
public class AuthCredInfo {
	private final String username;

	public AuthCredInfo(String scheme, String realm, String user_name, int data_type, String data) {
		username = user_name;
	}

	public String getUsername() {
		return username;
	}
}
