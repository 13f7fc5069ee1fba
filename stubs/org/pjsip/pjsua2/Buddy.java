// Stand-in for pjsua2's Buddy: a remote URI that an account sends MESSAGEs to.
package org.pjsip.pjsua2;

import com.welvorix.standin.SipServer;

/**
 * A buddy of an account. Its MESSAGEs go through the stand-in SipServer to whoever is registered
 * under the user part of its URI. The stand-in has no presence, so onBuddyState never comes.
 */
public class Buddy {
	private final SipServer server = SipServer.get();
	private Account account;
	private String uri;
	private boolean deleted;

	public Buddy() {
	}

	public void create(Account acc, BuddyConfig cfg) throws Exception {
		synchronized (server) {
			if (!acc.isLive()) {
				throw new Exception("The account is not created or is deleted");
			}
			if (account != null) {
				throw new Exception("The buddy is already created");
			}
			account = acc;
			uri = cfg.getUri();
		}
	}

	public void sendInstantMessage(SendInstantMessageParam prm) throws Exception {
		synchronized (server) {
			if (account == null || deleted || !account.isLive()) {
				throw new Exception("The buddy is not created or is deleted");
			}
			account.endpoint.log(account.uri + ": sending MESSAGE to " + uri + ": " + prm.content);
			server.message(account.uri, uri, prm.content);
		}
	}

	public void delete() {
		synchronized (server) {
			deleted = true;
		}
	}

	public void onBuddyState() {
	}
}
