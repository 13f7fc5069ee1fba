// Stand-in for pjsua2's VideoWindowHandle: a platform window for a VideoWindow.
package org.pjsip.pjsua2;

/**
 * Holds the platform window (on Android a Surface) to show video in.
 */
public class VideoWindowHandle {
	private final WindowHandle handle = new WindowHandle();

	public WindowHandle getHandle() {
		return handle;
	}
}
