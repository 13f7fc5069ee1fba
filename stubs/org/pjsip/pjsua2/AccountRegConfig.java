// Stand-in for pjsua2's AccountRegConfig: an account's registration settings.
package org.pjsip.pjsua2;

/**
 * Where and for how long an account registers.
 */
public class AccountRegConfig {
	private String registrarUri = "";
	private long timeoutSec = 300;
	private long retryIntervalSec;

	public void setRegistrarUri(String registrarUri) {
		this.registrarUri = registrarUri;
	}

	public String getRegistrarUri() {
		return registrarUri;
	}

	public void setTimeoutSec(long timeoutSec) {
		this.timeoutSec = timeoutSec;
	}

	public long getTimeoutSec() {
		return timeoutSec;
	}

	public void setRetryIntervalSec(long retryIntervalSec) {
		this.retryIntervalSec = retryIntervalSec;
	}
}
