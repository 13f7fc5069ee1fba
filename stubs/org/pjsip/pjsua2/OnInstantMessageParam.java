// Stand-in for pjsua2's OnInstantMessageParam: a MESSAGE received by an account.
package org.pjsip.pjsua2;

/**
 * A received MESSAGE: its body.
 */
public class OnInstantMessageParam {
	private final String msgBody;

	OnInstantMessageParam(String msgBody) {
		this.msgBody = msgBody;
	}

	public String getMsgBody() {
		return msgBody;
	}
}
