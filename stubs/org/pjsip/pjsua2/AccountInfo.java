// Stand-in for pjsua2's AccountInfo: a snapshot of an account's state.
package org.pjsip.pjsua2;

/**
 * An account's information. The app only checks that it can be had, so it carries nothing.
 */
public class AccountInfo {
	AccountInfo() {
	}
}
