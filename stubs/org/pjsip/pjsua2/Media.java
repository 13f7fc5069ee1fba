// Stand-in for pjsua2's Media: a medium of a call.
package org.pjsip.pjsua2;

/**
 * A medium of a call, as returned by Call.getMedia().
 */
public class Media {
	Media() {
	}
}
