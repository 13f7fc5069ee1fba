// Stand-in for pjsua2's pjsip_inv_state: the states of a call (INVITE session).
package org.pjsip.pjsua2;

/**
 * A call's state, with pjsip's name for it.
 */
public enum pjsip_inv_state {
	PJSIP_INV_STATE_CALLING(1, "CALLING"),
	PJSIP_INV_STATE_INCOMING(2, "INCOMING"),
	PJSIP_INV_STATE_EARLY(3, "EARLY"),
	PJSIP_INV_STATE_CONFIRMED(5, "CONFIRMED"),
	PJSIP_INV_STATE_DISCONNECTED(6, "DISCONNCTD");

	private final int value;
	final String text;

	pjsip_inv_state(int value, String text) {
		this.value = value;
		this.text = text;
	}

	public final int swigValue() {
		return value;
	}
}
