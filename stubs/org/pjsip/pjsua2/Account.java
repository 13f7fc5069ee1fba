// Stand-in for pjsua2's Account: a SIP account that registers with the stand-in SipServer and
// receives its MESSAGEs and calls.
package org.pjsip.pjsua2;

import com.welvorix.standin.SipServer;

/**
 * A SIP account of the current Endpoint. It registers under the user part of its id URI when it
 * has a registrar; the server accepts it (200, with the configured timeout as expiration) only
 * with a credential for that user. Its callbacks come on the stand-in's worker thread until it is
 * deleted.
 */
public class Account {
	private final SipServer server = SipServer.get();
	Endpoint endpoint;
	String uri;
	private String user;
	private String registrar;
	private long timeoutSec;
	private boolean authorized;
	private boolean deleted;

	private final SipServer.Party party = new SipServer.Party() {
		@Override
		public void onMessage(String fromUri, String body) {
			endpoint.log(uri + ": MESSAGE from " + fromUri + ": " + body);
			deliver(() -> onInstantMessage(new OnInstantMessageParam(body)));
		}

		@Override
		public SipServer.Side onInvite(String fromUri, SipServer.Dialog dialog) {
			Call.Leg leg = new Call.Leg(Account.this, pjsip_role_e.PJSIP_ROLE_UAS, fromUri, dialog);
			endpoint.log(uri + ": incoming call " + leg.id + " from " + fromUri);
			deliver(() -> onIncomingCall(new OnIncomingCallParam(leg.id)));
			return leg;
		}
	};

	public Account() {
	}

	public void create(AccountConfig cfg) throws Exception {
		synchronized (server) {
			Endpoint ep = Endpoint.current;
			if (ep == null || !ep.isReady()) {
				throw new Exception("The library is not initialised");
			}
			if (endpoint != null) {
				throw new Exception("The account is already created");
			}
			endpoint = ep;
			ep.accounts.add(this);
			configure(cfg);
		}
	}

	public void modify(AccountConfig cfg) throws Exception {
		synchronized (server) {
			check();
			configure(cfg);
		}
	}

	public void setRegistration(boolean renew) throws Exception {
		synchronized (server) {
			check();
			if (registrar.isEmpty()) {
				throw new Exception("The account has no registrar");
			}
			register(renew);
		}
	}

	public AccountInfo getInfo() throws Exception {
		synchronized (server) {
			check();
			return new AccountInfo();
		}
	}

	/** Deletes the account: its registration is dropped, with no callback, and no callbacks follow. */
	public void delete() {
		synchronized (server) {
			if (endpoint != null && !deleted) {
				endpoint.accounts.remove(this);
				destroy();
			}
			deleted = true;
		}
	}

	public void onRegState(OnRegStateParam prm) {
	}

	public void onIncomingCall(OnIncomingCallParam prm) {
	}

	public void onInstantMessage(OnInstantMessageParam prm) {
	}

	boolean isLive() {
		synchronized (server) {
			return endpoint != null && !deleted;
		}
	}

	void destroy() {
		deleted = true;
		server.drop(party);
	}

	private void check() throws Exception {
		if (!isLive()) {
			throw new Exception("The account is not created or is deleted");
		}
	}

	/** Takes what the account needs from cfg, as pjsua copies it, and registers when there is a registrar. */
	private void configure(AccountConfig cfg) {
		uri = cfg.getIdUri();
		user = SipServer.userOf(uri);
		registrar = cfg.getRegConfig().getRegistrarUri();
		timeoutSec = cfg.getRegConfig().getTimeoutSec();
		authorized = false;
		for (AuthCredInfo cred : cfg.getSipConfig().getAuthCreds()) {
			authorized |= user != null && user.equals(cred.getUsername());
		}
		if (!registrar.isEmpty()) {
			register(true);
		}
	}

	/** Sends a REGISTER (or one ending the registration) with the account's settings of now. */
	private void register(boolean renew) {
		String user = this.user;
		boolean authorized = this.authorized;
		long expires = renew ? timeoutSec : 0;
		endpoint.log(uri + ": sending REGISTER to " + registrar + ", expires " + expires);
		server.post(() -> {
			OnRegStateParam prm;
			synchronized (server) {
				if (!isLive()) {
					return;
				}
				int code = renew ? server.register(user, party, authorized) : server.unregister(party);
				prm = new OnRegStateParam(pjsip_status_code.swigToEnum(code), code == 200 ? expires : 0);
				endpoint.log(uri + ": registration " + code + " (" + prm.getReason() + "), expires "
						+ prm.getExpiration());
			}
			onRegState(prm);
		});
	}

	/** Posts an app callback, dropped if the account is deleted by the time it runs. */
	private void deliver(Runnable callback) {
		server.post(() -> {
			if (isLive()) {
				callback.run();
			}
		});
	}
}
