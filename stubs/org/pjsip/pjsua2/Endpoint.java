// Stand-in for pjsua2's Endpoint: the library's lifecycle, transports, logging and calls, over the
// in-process stand-in SipServer instead of the native pjsua.
package org.pjsip.pjsua2;

import com.welvorix.standin.SipServer;

import java.util.ArrayList;
import java.util.List;

/**
 * The library: created, initialised, started and destroyed in that order. Accounts belong to the
 * endpoint created last. Its log lines (registrations, MESSAGEs, call states) go to the LogConfig's
 * writer on the worker thread while log printing is on.
 */
public class Endpoint {
	private enum State { NEW, CREATED, INITIALISED, STARTED, DESTROYED }

	/** The endpoint new accounts belong to. */
	static Endpoint current;

	private final SipServer server = SipServer.get();
	final List<Account> accounts = new ArrayList<Account>();
	private State state = State.NEW;
	private int logPrint = 1;
	private LogWriter writer;
	private int transports;

	public Endpoint() {
	}

	public void libCreate() throws Exception {
		synchronized (server) {
			if (state != State.NEW) {
				throw new Exception("The library is already created");
			}
			state = State.CREATED;
			current = this;
		}
	}

	public void libInit(EpConfig prm) throws Exception {
		synchronized (server) {
			if (state != State.CREATED) {
				throw new Exception("The library is not created or is already initialised");
			}
			writer = prm.getLogConfig().writer;
			state = State.INITIALISED;
			log("pjsua initialised");
		}
	}

	public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
		synchronized (server) {
			if (!isReady()) {
				throw new Exception("The library is not initialised");
			}
			log("SIP " + type + " transport " + transports + " on port " + cfg.getPort());
			return transports++;
		}
	}

	public void libStart() throws Exception {
		synchronized (server) {
			if (state != State.INITIALISED) {
				throw new Exception("The library is not initialised or is already started");
			}
			state = State.STARTED;
			log("pjsua started");
		}
	}

	/** Ends this endpoint's calls and drops its accounts' registrations, without callbacks. */
	public void libDestroy() throws Exception {
		destroy();
	}

	public void delete() {
		destroy();
	}

	public Version libVersion() {
		return new Version("2.14-standin");
	}

	/** 1: the library's log lines go to the log writer; 0: they don't. */
	public void setLogPrint(int value) {
		synchronized (server) {
			logPrint = value;
		}
	}

	public void libRegisterThread(String name) throws Exception {
		synchronized (server) {
			if (state == State.NEW || state == State.DESTROYED) {
				throw new Exception("The library is not created");
			}
		}
	}

	/** Hangs up every call of this endpoint's accounts that is not disconnected yet. */
	public void hangupAllCalls() throws Exception {
		synchronized (server) {
			for (Call.Leg leg : Call.legs.values()) {
				if (leg.account.endpoint == this && leg.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
					leg.hangup(null);
				}
			}
		}
	}

	boolean isReady() {
		return state == State.INITIALISED || state == State.STARTED;
	}

	void log(String msg) {
		synchronized (server) {
			LogWriter w = writer;
			if (logPrint == 1 && w != null && state != State.DESTROYED) {
				server.post(() -> w.write(new LogEntry(msg)));
			}
		}
	}

	private void destroy() {
		synchronized (server) {
			if (state == State.DESTROYED) {
				return;
			}
			for (Call.Leg leg : new ArrayList<Call.Leg>(Call.legs.values())) {
				if (leg.account.endpoint == this) {
					leg.call = null;
					if (leg.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
						leg.hangup(null);
					}
					Call.legs.remove(leg.id);
				}
			}
			for (Account acc : accounts) {
				acc.destroy();
			}
			accounts.clear();
			log("pjsua destroyed");
			state = State.DESTROYED;
			if (current == this) {
				current = null;
			}
		}
	}
}
