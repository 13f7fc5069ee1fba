// Stand-in for pjsua2's Version: the library's version.
package org.pjsip.pjsua2;

/**
 * The library's version.
 */
public class Version {
	private final String full;

	Version(String full) {
		this.full = full;
	}

	public String getFull() {
		return full;
	}
}
