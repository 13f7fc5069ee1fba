package com.welvorix.dpsiplib.service;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;

/**
 * A buddy that messages are sent to, keeping the config it was created with.
 */
public class MyBuddy extends Buddy {
	public BuddyConfig cfg;

	MyBuddy(BuddyConfig config) {
		super();
		cfg = config;
	}

	@Override
	public void onBuddyState() {
		MyApp.observer.notifyBuddyState(this);
	}
}
