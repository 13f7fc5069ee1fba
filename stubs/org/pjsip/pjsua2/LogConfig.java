// Stand-in for pjsua2's LogConfig: where the library's log lines go.
package org.pjsip.pjsua2;

/**
 * The log settings: the writer that receives the library's log lines.
 */
public class LogConfig {
	LogWriter writer;

	public void setWriter(LogWriter writer) {
		this.writer = writer;
	}
}
