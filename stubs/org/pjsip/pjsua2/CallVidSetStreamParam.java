// Stand-in for pjsua2's CallVidSetStreamParam: the parameters of a video stream change.
package org.pjsip.pjsua2;

/**
 * The direction of a video stream change.
 */
public class CallVidSetStreamParam {
	private pjmedia_dir dir;

	public void setDir(pjmedia_dir dir) {
		this.dir = dir;
	}
}
