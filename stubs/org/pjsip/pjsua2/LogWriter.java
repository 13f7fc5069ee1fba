// Stand-in for pjsua2's LogWriter: the app's receiver of the library's log lines.
package org.pjsip.pjsua2;

/**
 * Receives the library's log lines on its worker thread.
 */
public abstract class LogWriter {
	public abstract void write(LogEntry entry);
}
