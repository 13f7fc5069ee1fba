// Stand-in for pjsua2's pjsip_role_e: whether this side placed the call (UAC) or received it (UAS).
package org.pjsip.pjsua2;

/**
 * The role of this side in a call.
 */
public enum pjsip_role_e {
	PJSIP_ROLE_UAC(0),
	PJSIP_ROLE_UAS(1);

	private final int value;

	pjsip_role_e(int value) {
		this.value = value;
	}

	public final int swigValue() {
		return value;
	}
}
