// Stand-in for pjsua2's SendInstantMessageParam: a MESSAGE to send.
package org.pjsip.pjsua2;

/**
 * The body of a MESSAGE to send.
 */
public class SendInstantMessageParam {
	String content = "";

	public void setContent(String content) {
		this.content = content;
	}
}
