// Stand-in for pjsua2's UaConfig: the user agent settings.
package org.pjsip.pjsua2;

/**
 * The user agent settings. The stand-in keeps them but runs the same way whatever they are.
 */
public class UaConfig {
	private String userAgent = "";
	private StringVector stunServer = new StringVector();
	private long threadCnt = 1;
	private boolean mainThreadOnly;

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setStunServer(StringVector stunServer) {
		this.stunServer = stunServer;
	}

	public void setThreadCnt(long threadCnt) {
		this.threadCnt = threadCnt;
	}

	public void setMainThreadOnly(boolean mainThreadOnly) {
		this.mainThreadOnly = mainThreadOnly;
	}
}
