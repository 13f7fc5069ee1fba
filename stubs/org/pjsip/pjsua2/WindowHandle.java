// Stand-in for pjsua2's WindowHandle: a reference to a platform window.
package org.pjsip.pjsua2;

/**
 * A platform window object, such as an Android Surface, or null.
 */
public class WindowHandle {
	private Object window;

	public void setWindow(Object window) {
		this.window = window;
	}
}
