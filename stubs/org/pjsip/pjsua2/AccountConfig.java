// Stand-in for pjsua2's AccountConfig: an account's configuration.
package org.pjsip.pjsua2;

/**
 * An account's settings. Its id URI and registrar URI are saved in a JsonDocument.
 */
public class AccountConfig extends PersistentObject {
	private String idUri = "";
	private final AccountRegConfig regConfig = new AccountRegConfig();
	private final AccountSipConfig sipConfig = new AccountSipConfig();
	private final AccountNatConfig natConfig = new AccountNatConfig();
	private final AccountVideoConfig videoConfig = new AccountVideoConfig();

	public void setIdUri(String idUri) {
		this.idUri = idUri;
	}

	public String getIdUri() {
		return idUri;
	}

	public AccountRegConfig getRegConfig() {
		return regConfig;
	}

	public AccountSipConfig getSipConfig() {
		return sipConfig;
	}

	public AccountNatConfig getNatConfig() {
		return natConfig;
	}

	public AccountVideoConfig getVideoConfig() {
		return videoConfig;
	}

	/**
	 * Unlike pjsua2, which saves every account setting, only these two go through the node;
	 * timeouts and credentials are not kept.
	 */
	@Override
	public void readObject(ContainerNode node) throws Exception {
		ContainerNode this_node = node.readContainer("AccountConfig");
		idUri = this_node.readString("idUri");
		regConfig.setRegistrarUri(this_node.readString("registrarUri"));
	}

	@Override
	public void writeObject(ContainerNode node) throws Exception {
		ContainerNode this_node = node.writeNewContainer("AccountConfig");
		this_node.writeString("idUri", idUri);
		this_node.writeString("registrarUri", regConfig.getRegistrarUri());
	}
}
