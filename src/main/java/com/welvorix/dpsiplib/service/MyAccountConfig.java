/*
 * Reads and writes one account config with its buddy configs as an "Account" container that holds
 * a "buddies" array, so the layout writeObject produces is the one readObject expects. Errors are
 * logged, not thrown.
 */
package com.welvorix.dpsiplib.service;

import com.welvorix.dpsiplib.utils.DPLog;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.ContainerNode;

/**
 * An account config with its buddies' configs, as stored in the saved pjsua2 config.
 */
public class MyAccountConfig {
	public AccountConfig accCfg = new AccountConfig();
	public ArrayList<BuddyConfig> buddyCfgs = new ArrayList<BuddyConfig>();

	public void readObject(ContainerNode node) {
		try {
			ContainerNode acc_node = node.readContainer("Account");
			accCfg.readObject(acc_node);
			ContainerNode buddies_node = acc_node.readArray("buddies");
			// The list is cleared first so a repeated read replaces the buddies rather than adding
			// to them. Buddies read before an exception stay in the list.
			buddyCfgs.clear();
			while (buddies_node.hasUnread()) {
				BuddyConfig bud_cfg = new BuddyConfig();
				bud_cfg.readObject(buddies_node);
				buddyCfgs.add(bud_cfg);
			}
		} catch (Exception e) {
			DPLog.println(e.toString());
		}
	}

	public void writeObject(ContainerNode node) {
		try {
			ContainerNode acc_node = node.writeNewContainer("Account");
			accCfg.writeObject(acc_node);
			ContainerNode buddies_node = acc_node.writeNewArray("buddies");
			// Each buddy is written into the array in list order, which is the order readObject
			// restores.
			for (int j = 0; j < buddyCfgs.size(); j++) {
				buddyCfgs.get(j).writeObject(buddies_node);
			}
		} catch (Exception e) {
			DPLog.println(e.toString());
		}
	}
}
