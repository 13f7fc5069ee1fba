// Stand-in for a door station (the device at the door): registers with the SipServer, answers
// "unlock" MESSAGEs, answers calls and can call an app account.
package com.welvorix.standin;

import java.util.ArrayList;
import java.util.List;

/**
 * A door station with the URI {@code sip:<user>@localhost}. It replies to "unlock" about 300 ms
 * later with "unlock ok", or "unlock fail" when its lock is set to fail. It answers a call
 * 200 ms later (486 Busy Here at once when it already has one) and has at most one call at a time.
 */
public final class DoorStation {
	private final SipServer server = SipServer.get();
	private final String user;
	private final String uri;
	private final Station station = new Station();
	private final List<String> messages = new ArrayList<String>();
	private boolean lockFails;
	private SipServer.Dialog dialog;
	private int lastCode;

	public DoorStation(String user) {
		this.user = user;
		uri = "sip:" + user + "@localhost";
	}

	/** Registers with the server; false when it is offline. */
	public boolean register() {
		return server.register(user, station, true) == 200;
	}

	/** Unregisters from the server; false when it is offline. */
	public boolean unregister() {
		return server.unregister(station) == 200;
	}

	public void setLockFails(boolean fails) {
		synchronized (server) {
			lockFails = fails;
		}
	}

	/** The bodies of the MESSAGEs it received, oldest first. */
	public List<String> getMessages() {
		synchronized (server) {
			return new ArrayList<String>(messages);
		}
	}

	/** Calls whoever is registered under user; false when nobody is, the server is offline or it has a call. */
	public boolean call(String user) {
		synchronized (server) {
			if (dialog != null || !server.isOnline() || !server.isRegistered(user)) {
				return false;
			}
			lastCode = 0;
			dialog = server.invite(uri, "sip:" + user + "@localhost", station);
			return true;
		}
	}

	/** Ends its call, answered (BYE) or not (CANCEL, 487); false when it has none. */
	public boolean hangup() {
		synchronized (server) {
			if (dialog == null) {
				return false;
			}
			if (lastCode != 200) {
				lastCode = 487;
			}
			dialog.end(station, lastCode);
			dialog = null;
			return true;
		}
	}

	/** Whether it has a call, ringing or answered. */
	public boolean isInCall() {
		synchronized (server) {
			return dialog != null;
		}
	}

	/**
	 * The last status of its last call: 0 before any, 180 ringing, 200 answered (and still after
	 * either side hung up), or the code that ended it unanswered (486, 603, 404, 487, ...).
	 */
	public int getLastCode() {
		synchronized (server) {
			return lastCode;
		}
	}

	private final class Station implements SipServer.Party, SipServer.Side {
		@Override
		public void onMessage(String fromUri, String body) {
			messages.add(body);
			if ("unlock".equals(body)) {
				String reply = lockFails ? "unlock fail" : "unlock ok";
				server.postLater(() -> server.message(uri, fromUri, reply), 300);
			}
		}

		@Override
		public SipServer.Side onInvite(String fromUri, SipServer.Dialog d) {
			if (dialog != null) {
				d.respond(486);
			} else {
				dialog = d;
				// a door takes a moment to answer
				server.postLater(() -> {
					d.respond(200);
					synchronized (server) {
						if (dialog == d) {
							lastCode = 200;
						}
					}
				}, 200);
			}
			return this;
		}

		@Override
		public void onResponse(SipServer.Dialog d, int code) {
			if (d == dialog) {
				lastCode = code;
			}
		}

		@Override
		public void onEnd(SipServer.Dialog d, int code) {
			if (d == dialog) {
				lastCode = code;
				dialog = null;
			}
		}
	}
}
