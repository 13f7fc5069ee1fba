// Stand-in for pjsua2's OnCallStateParam: a call's state change.
package org.pjsip.pjsua2;

/**
 * A call's state change; the new state is read with Call.getInfo().
 */
public class OnCallStateParam {
	OnCallStateParam() {
	}
}
