// Stand-in for pjsua2's pjsip_transport_type_e: the SIP transport types.
package org.pjsip.pjsua2;

/**
 * A SIP transport type.
 */
public enum pjsip_transport_type_e {
	PJSIP_TRANSPORT_UDP(1),
	PJSIP_TRANSPORT_TCP(2);

	private final int value;

	pjsip_transport_type_e(int value) {
		this.value = value;
	}

	public final int swigValue() {
		return value;
	}
}
