/*
 * Forwards each pjsip log entry's message text to DPLog at level 1, as installed by MyApp.
 */
package com.welvorix.dpsiplib.service;

import com.welvorix.dpsiplib.utils.DPLog;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

class MyLogWriter extends LogWriter {
	@Override
	public void write(LogEntry entry) {
		DPLog.print(1, entry.getMsg());
	}
}
