// Stand-in for pjsua2's VideoWindow: the window showing a call's incoming video.
package org.pjsip.pjsua2;

import com.welvorix.standin.SipServer;

/**
 * A video window, by id. Setting its window handle works while a confirmed call shows its
 * incoming video in that window, and the handle is kept.
 */
public class VideoWindow {
	private final SipServer server = SipServer.get();
	private final int id;
	private VideoWindowHandle handle;

	public VideoWindow(int win_id) {
		id = win_id;
	}

	public void setWindow(VideoWindowHandle win) throws Exception {
		synchronized (server) {
			for (Call.Leg leg : Call.legs.values()) {
				if (leg.windowId == id && leg.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
					handle = win;
					return;
				}
			}
			throw new Exception("No video window " + id);
		}
	}

	/** The handle last set with setWindow, or null. */
	public VideoWindowHandle getWindowHandle() {
		synchronized (server) {
			return handle;
		}
	}
}
