// Stand-in for the SIP server the app registers with: registrar and proxy in the app's process,
// routing MESSAGEs and calls by the user part of a URI, with one worker thread for the network.
package com.welvorix.standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The in-process SIP server (a singleton). App accounts and door stations register under a SIP
 * user; a MESSAGE or call to a URI goes to whatever is registered under its user part. Every
 * delivery, and every pjsua2 callback of the stand-in, runs later, in order, on the one worker
 * thread. All stand-in state, the pjsua2 side's included, is guarded by this object's monitor;
 * nothing blocks while holding it and no app callback runs under it.
 */
public final class SipServer {
	private static final SipServer INSTANCE = new SipServer();

	/** Something registered under a user: an app account or a door station. */
	public interface Party {
		/** A MESSAGE from fromUri. Runs on the worker with the monitor held. */
		void onMessage(String fromUri, String body);

		/** A call from fromUri; returns the callee's side of it. Runs on the worker with the monitor held. */
		Side onInvite(String fromUri, Dialog dialog);
	}

	/** One side of a call. Its methods run on the worker with the monitor held. */
	public interface Side {
		/** The callee rang (1xx) or answered (200). */
		void onResponse(Dialog dialog, int code);

		/** The other side ended the call with code (200 after an answer), or it could not be set up. */
		void onEnd(Dialog dialog, int code);
	}

	/** A call through the server between a caller and a callee. */
	public final class Dialog {
		private final Side caller;
		private Side callee;
		private boolean ended;

		private Dialog(Side caller) {
			this.caller = caller;
		}

		/** The callee rings (1xx), answers (200) or refuses (300 and up, which ends the call). */
		public void respond(int code) {
			synchronized (SipServer.this) {
				if (ended) {
					return;
				}
				if (code >= 300) {
					finish();
					deliver(() -> caller.onEnd(this, code));
				} else {
					deliver(() -> caller.onResponse(this, code));
				}
			}
		}

		/** Either side ends the call; the other side gets code. */
		public void end(Side by, int code) {
			synchronized (SipServer.this) {
				if (ended) {
					return;
				}
				finish();
				Side other = by == caller ? callee : caller;
				if (other != null) {
					deliver(() -> other.onEnd(this, code));
				}
			}
		}

		private void finish() {
			ended = true;
			dialogs.remove(this);
		}
	}

	private final Map<String, Party> bindings = new HashMap<String, Party>();
	private final Set<Dialog> dialogs = new HashSet<Dialog>();
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "sip-standin");
		thread.setDaemon(true);
		return thread;
	});
	private boolean online = true;
	private int epoch;

	private SipServer() {
	}

	public static SipServer get() {
		return INSTANCE;
	}

	/** Switches the server on or off; while off, requests get 408 or are lost. */
	public synchronized void setOnline(boolean online) {
		this.online = online;
	}

	public synchronized boolean isOnline() {
		return online;
	}

	public synchronized boolean isRegistered(String user) {
		return bindings.containsKey(user);
	}

	/** Drops all registrations, calls and pending deliveries, and comes back online. For tests. */
	public synchronized void reset() {
		bindings.clear();
		for (Dialog dialog : dialogs) {
			dialog.ended = true;
		}
		dialogs.clear();
		online = true;
		epoch++;
	}

	/** Registers party under user, replacing its earlier registration: 200, 401 without authorization, 408 offline. */
	public synchronized int register(String user, Party party, boolean authorized) {
		if (!online) {
			return 408;
		}
		if (!authorized) {
			return 401;
		}
		drop(party);
		bindings.put(user, party);
		return 200;
	}

	/** Removes party's registration: 200, or 408 offline (the registration then stays). */
	public synchronized int unregister(Party party) {
		if (!online) {
			return 408;
		}
		drop(party);
		return 200;
	}

	/** Removes party's registration without a request, as if it had lapsed. */
	public synchronized void drop(Party party) {
		bindings.values().removeIf(p -> p == party);
	}

	/** Sends a MESSAGE; it reaches whoever is registered under toUri's user when it arrives, if anyone. */
	public synchronized void message(String fromUri, String toUri, String body) {
		String user = userOf(toUri);
		deliver(() -> {
			Party to = online ? bindings.get(user) : null;
			if (to != null) {
				to.onMessage(fromUri, body);
			}
		});
	}

	/**
	 * Starts a call from caller to toUri's user. When the INVITE arrives it reaches whoever is
	 * registered under that user, or the caller gets 404 (nobody) or 408 (offline).
	 */
	public synchronized Dialog invite(String fromUri, String toUri, Side caller) {
		Dialog dialog = new Dialog(caller);
		dialogs.add(dialog);
		String user = userOf(toUri);
		deliver(() -> {
			if (dialog.ended) {
				return;
			}
			Party to = bindings.get(user);
			if (!online || to == null) {
				dialog.respond(online ? 404 : 408);
			} else {
				dialog.callee = to.onInvite(fromUri, dialog);
			}
		});
		return dialog;
	}

	/** Runs task later on the worker thread, after the tasks posted before it, unless reset comes first. */
	public void post(Runnable task) {
		postLater(task, 0);
	}

	void postLater(Runnable task, long delayMs) {
		int posted;
		synchronized (this) {
			posted = epoch;
		}
		worker.schedule(() -> {
			synchronized (this) {
				if (posted != epoch) {
					return;
				}
			}
			try {
				task.run();
			} catch (RuntimeException | Error e) {
				e.printStackTrace();
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	private void deliver(Runnable handler) {
		post(() -> {
			synchronized (this) {
				handler.run();
			}
		});
	}

	/** The user part of a SIP URI, between "sip:" and "@", or null when it has none. */
	public static String userOf(String uri) {
		int start = uri == null ? -1 : uri.indexOf("sip:");
		int at = start < 0 ? -1 : uri.indexOf('@', start);
		return at <= start + 4 ? null : uri.substring(start + 4, at);
	}
}
