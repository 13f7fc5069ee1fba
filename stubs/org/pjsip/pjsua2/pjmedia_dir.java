// Stand-in for pjsua2's pjmedia_dir: the direction of a media stream.
package org.pjsip.pjsua2;

/**
 * A media stream direction.
 */
public enum pjmedia_dir {
	PJMEDIA_DIR_DECODING(2);

	private final int value;

	pjmedia_dir(int value) {
		this.value = value;
	}

	public final int swigValue() {
		return value;
	}
}
