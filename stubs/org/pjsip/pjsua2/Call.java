// Stand-in for pjsua2's Call: a call of an account through the stand-in SipServer, without media
// streams.
package org.pjsip.pjsua2;

import static org.pjsip.pjsua2.pjsip_inv_state.*;
import static org.pjsip.pjsua2.pjsip_role_e.*;

import com.welvorix.standin.SipServer;

import java.util.HashMap;
import java.util.Map;

/**
 * A call. An outgoing one is placed with makeCall on a Call made with id -1; an incoming one is
 * bound by making a Call with the id from onIncomingCall. Each state change comes as onCallState
 * on the stand-in's worker thread (during which getInfo() shows that state), and a confirmed call
 * then gets onCallMediaState with an audio medium (index 0) and an incoming video window (index
 * 1). Nothing comes after delete().
 */
public class Call {
	/** The calls the library knows, by id. */
	static final Map<Integer, Leg> legs = new HashMap<Integer, Leg>();
	private static int nextId;
	private static int nextWindowId;

	private final SipServer server = SipServer.get();
	private final Account account;
	private Leg leg;
	private int id;

	public Call(Account acc, int call_id) {
		account = acc;
		id = call_id;
		synchronized (server) {
			leg = legs.get(call_id);
			if (leg != null) {
				leg.call = this;
			}
		}
	}

	public int getId() {
		synchronized (server) {
			return id;
		}
	}

	public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
		synchronized (server) {
			if (leg != null) {
				throw new Exception("The call is already in use");
			}
			if (!account.isLive()) {
				throw new Exception("The account is not created or is deleted");
			}
			leg = new Leg(account, PJSIP_ROLE_UAC, dst_uri, null);
			leg.call = this;
			id = leg.id;
			leg.change(PJSIP_INV_STATE_CALLING, 0);
			leg.dialog = server.invite(account.uri, dst_uri, leg);
		}
	}

	public void answer(CallOpParam prm) throws Exception {
		synchronized (server) {
			Leg leg = live();
			if (leg.role != PJSIP_ROLE_UAS || !leg.isRinging()) {
				throw new Exception("Call " + id + " cannot be answered in state " + leg.state.text);
			}
			if (prm.statusCode == null) {
				throw new Exception("Answering call " + id + " needs a status code");
			}
			int code = prm.statusCode.swigValue();
			leg.change(code < 200 ? PJSIP_INV_STATE_EARLY
					: code == 200 ? PJSIP_INV_STATE_CONFIRMED
					: PJSIP_INV_STATE_DISCONNECTED, code);
			leg.dialog.respond(code);
		}
	}

	public void hangup(CallOpParam prm) throws Exception {
		synchronized (server) {
			Leg leg = live();
			if (leg.state == PJSIP_INV_STATE_DISCONNECTED) {
				throw new Exception("Call " + id + " is already disconnected");
			}
			leg.hangup(prm.statusCode);
		}
	}

	public CallInfo getInfo() throws Exception {
		synchronized (server) {
			Leg leg = live();
			return leg.reported != null ? leg.reported : leg.info();
		}
	}

	/** The call's medium at med_idx: its audio at 0 once confirmed, otherwise null. */
	public Media getMedia(long med_idx) {
		synchronized (server) {
			return leg != null && med_idx == 0 ? leg.audio : null;
		}
	}

	/** Lets the call go: no more callbacks, and a call still going on is hung up. */
	public void delete() {
		synchronized (server) {
			if (leg == null) {
				return;
			}
			if (leg.call == this) {
				leg.call = null;
			}
			if (leg.state != PJSIP_INV_STATE_DISCONNECTED) {
				leg.hangup(null);
			}
			legs.remove(leg.id);
			leg = null;
		}
	}

	public void onCallState(OnCallStateParam prm) {
	}

	public void onCallMediaState(OnCallMediaStateParam prm) {
	}

	private Leg live() throws Exception {
		if (leg == null || legs.get(leg.id) != leg) {
			throw new Exception("Call " + id + " is not known");
		}
		return leg;
	}

	/** The library's side of one call, which exists before and apart from the app's Call object. */
	static final class Leg implements SipServer.Side {
		private final SipServer server = SipServer.get();
		final int id;
		final Account account;
		final pjsip_role_e role;
		final String remoteUri;
		SipServer.Dialog dialog;
		Call call;
		pjsip_inv_state state;
		String lastReason = "";
		AudioMedia audio;
		int windowId = -1;
		/** What getInfo() shows while onCallState for it runs. */
		CallInfo reported;

		Leg(Account account, pjsip_role_e role, String remoteUri, SipServer.Dialog dialog) {
			id = nextId++;
			this.account = account;
			this.role = role;
			this.remoteUri = remoteUri;
			this.dialog = dialog;
			state = role == PJSIP_ROLE_UAS ? PJSIP_INV_STATE_INCOMING : PJSIP_INV_STATE_CALLING;
			legs.put(id, this);
		}

		boolean isRinging() {
			return state == PJSIP_INV_STATE_INCOMING || state == PJSIP_INV_STATE_EARLY;
		}

		/** Hangs up: a BYE when confirmed, else a refusal (code, or 603) or a cancel (code, or 487). */
		void hangup(pjsip_status_code code) {
			int sent = state == PJSIP_INV_STATE_CONFIRMED ? 200
					: code != null ? code.swigValue()
					: role == PJSIP_ROLE_UAS ? 603 : 487;
			change(PJSIP_INV_STATE_DISCONNECTED, sent);
			dialog.end(this, sent);
		}

		@Override
		public void onResponse(SipServer.Dialog d, int code) {
			if (state == PJSIP_INV_STATE_CALLING || state == PJSIP_INV_STATE_EARLY) {
				change(code == 200 ? PJSIP_INV_STATE_CONFIRMED : PJSIP_INV_STATE_EARLY, code);
			}
		}

		@Override
		public void onEnd(SipServer.Dialog d, int code) {
			if (state != PJSIP_INV_STATE_DISCONNECTED) {
				change(PJSIP_INV_STATE_DISCONNECTED, code);
			}
		}

		/** Moves to state with the status code that caused it (0 for none) and posts the callbacks. */
		void change(pjsip_inv_state to, int code) {
			state = to;
			if (code != 0) {
				lastReason = code == 200 && to == PJSIP_INV_STATE_DISCONNECTED
						? "Normal call clearing" : pjsip_status_code.swigToEnum(code).reason;
			}
			if (to == PJSIP_INV_STATE_CONFIRMED) {
				audio = new AudioMedia(this);
				windowId = nextWindowId++;
			}
			reported = null;
			account.endpoint.log("Call " + id + " state " + to.text
					+ (code != 0 ? " (" + code + " " + lastReason + ")" : ""));
			report(info());
		}

		CallInfo info() {
			CallMediaInfoVector media = new CallMediaInfoVector();
			if (audio != null) {
				media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, -1));
				media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_VIDEO, windowId));
			}
			String contact = role == PJSIP_ROLE_UAS || audio != null ? "<" + remoteUri + ">" : "";
			return new CallInfo(remoteUri, contact, state, role, lastReason, media);
		}

		/** Posts onCallState (getInfo() shows info meanwhile), and onCallMediaState after a confirmation. */
		private void report(CallInfo info) {
			server.post(() -> {
				Call target;
				synchronized (server) {
					if ((target = call) == null) {
						return;
					}
					reported = info;
				}
				try {
					target.onCallState(new OnCallStateParam());
				} finally {
					synchronized (server) {
						if (reported == info) {
							reported = null;
						}
					}
				}
			});
			if (info.getState() == PJSIP_INV_STATE_CONFIRMED) {
				server.post(() -> {
					Call target;
					synchronized (server) {
						if ((target = call) == null || state != PJSIP_INV_STATE_CONFIRMED) {
							return;
						}
					}
					target.onCallMediaState(new OnCallMediaStateParam());
				});
			}
		}
	}
}
