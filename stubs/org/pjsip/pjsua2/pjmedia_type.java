// Stand-in for pjsua2's pjmedia_type: the type of a call's media.
package org.pjsip.pjsua2;

/**
 * A media type.
 */
public enum pjmedia_type {
	PJMEDIA_TYPE_AUDIO(1),
	PJMEDIA_TYPE_VIDEO(2);

	private final int value;

	pjmedia_type(int value) {
		this.value = value;
	}

	public final int swigValue() {
		return value;
	}
}
