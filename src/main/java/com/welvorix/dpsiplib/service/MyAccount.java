/*
 * Wraps a pjsua2 account and keeps the buddies created through it in buddyList. Registration
 * changes and incoming calls are forwarded to MyApp.observer. Instant message bodies go to
 * MessageManager.dispatchMsg, and a JSON error there is logged and dropped.
 */
package com.welvorix.dpsiplib.service;

import com.welvorix.dpsiplib.utils.DPLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * A SIP account with its buddies. Registration, incoming calls and instant messages are handed on
 * to MyApp's observer; a message body goes to MessageManager as an "ola" reply.
 */
public class MyAccount extends Account {
	public ArrayList<MyBuddy> buddyList = new ArrayList<MyBuddy>();
	public AccountConfig cfg;

	MyAccount(AccountConfig config) {
		super();
		cfg = config;
	}

	public MyBuddy addBuddy(BuddyConfig bud_cfg) {
		MyBuddy bud = new MyBuddy(bud_cfg);
		// If the native create fails, the half-made buddy is deleted and null is returned, so
		// buddyList holds only buddies that were created.
		try {
			bud.create(this, bud_cfg);
		} catch (Exception e) {
			bud.delete();
			return null;
		}
		buddyList.add(bud);
		return bud;
	}

	public void delBuddy(int index) {
		// An index outside the list throws from ArrayList.remove before anything is deleted.
		MyBuddy bud = buddyList.remove(index);
		bud.delete();
	}

	public void removeBuddy(MyBuddy buddy) {
		// The buddy is deleted even when it was not in the list.
		buddyList.remove(buddy);
		buddy.delete();
	}

	public void delacc() {
		delete();
	}

	@Override
	public void onRegState(OnRegStateParam prm) {
		// The expiration is narrowed to int for the observer.
		MyApp.observer.notifyRegState(prm.getCode(), prm.getReason(), (int) prm.getExpiration());
	}

	@Override
	public void onIncomingCall(OnIncomingCallParam prm) {
		MyCall call = new MyCall(this, prm.getCallId());
		MyApp.observer.notifyIncomingCall(call);
	}

	@Override
	public void onInstantMessage(OnInstantMessageParam prm) {
		try {
			MessageManager.dispatchMsg("ola", prm.getMsgBody());
		} catch (JSONException e) {
			DPLog.println(e.toString());
		}
	}
}
