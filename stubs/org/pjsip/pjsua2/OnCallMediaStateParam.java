// Stand-in for pjsua2's OnCallMediaStateParam: a change of a call's media.
package org.pjsip.pjsua2;

/**
 * A call's media became active; the media are read with Call.getInfo() and Call.getMedia().
 */
public class OnCallMediaStateParam {
	OnCallMediaStateParam() {
	}
}
