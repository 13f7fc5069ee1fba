// Stand-in for pjsua2's OnInstantMessageParam: a MESSAGE received by an account.
package org.pjsip.pjsua2;

/**
 * A received MESSAGE: its sender and body.
 */
public class OnInstantMessageParam {
	private final String fromUri;
	private final String msgBody;

	OnInstantMessageParam(String fromUri, String msgBody) {
		this.fromUri = fromUri;
		this.msgBody = msgBody;
	}

	public String getFromUri() {
		return fromUri;
	}

	public String getMsgBody() {
		return msgBody;
	}
}
