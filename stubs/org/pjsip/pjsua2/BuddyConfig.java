// Stand-in for pjsua2's BuddyConfig: a buddy's configuration.
package org.pjsip.pjsua2;

/**
 * A buddy's URI, which is saved in a JsonDocument.
 */
public class BuddyConfig extends PersistentObject {
	private String uri = "";

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	@Override
	public void readObject(ContainerNode node) throws Exception {
		uri = node.readContainer("BuddyConfig").readString("uri");
	}

	@Override
	public void writeObject(ContainerNode node) throws Exception {
		node.writeNewContainer("BuddyConfig").writeString("uri", uri);
	}
}
