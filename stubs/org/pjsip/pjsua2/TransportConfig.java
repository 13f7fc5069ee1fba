// Stand-in for pjsua2's TransportConfig: the settings of a SIP transport.
package org.pjsip.pjsua2;

/**
 * A SIP transport's settings: its port, which is saved in a JsonDocument.
 */
public class TransportConfig extends PersistentObject {
	private long port;

	public void setPort(long port) {
		this.port = port;
	}

	public long getPort() {
		return port;
	}

	@Override
	public void readObject(ContainerNode node) throws Exception {
		port = node.readContainer("TransportConfig").readInt("port");
	}

	@Override
	public void writeObject(ContainerNode node) throws Exception {
		node.writeNewContainer("TransportConfig").writeInt("port", (int) port);
	}
}
