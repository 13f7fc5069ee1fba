// Stand-in for pjsua2's EpConfig: the endpoint's configuration.
package org.pjsip.pjsua2;

/**
 * The endpoint's log and user agent settings. It stores nothing of its own in a JsonDocument.
 */
public class EpConfig extends PersistentObject {
	private final LogConfig logConfig = new LogConfig();
	private final UaConfig uaConfig = new UaConfig();

	public LogConfig getLogConfig() {
		return logConfig;
	}

	public UaConfig getUaConfig() {
		return uaConfig;
	}

	@Override
	public void readObject(ContainerNode node) {
	}

	@Override
	public void writeObject(ContainerNode node) {
	}
}
