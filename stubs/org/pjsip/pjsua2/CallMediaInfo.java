// Stand-in for pjsua2's CallMediaInfo: one medium of a call.
package org.pjsip.pjsua2;

/**
 * One medium of a call: its type and, for video, the window showing the incoming stream.
 */
public class CallMediaInfo {
	private final pjmedia_type type;
	private final int videoIncomingWindowId;

	CallMediaInfo(pjmedia_type type, int videoIncomingWindowId) {
		this.type = type;
		this.videoIncomingWindowId = videoIncomingWindowId;
	}

	public pjmedia_type getType() {
		return type;
	}

	public int getVideoIncomingWindowId() {
		return videoIncomingWindowId;
	}
}
