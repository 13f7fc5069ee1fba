// Stand-in for pjsua2's PersistentObject: an object saved to and read from a JsonDocument.
package org.pjsip.pjsua2;

/**
 * Something that writes itself into a container node and reads itself back.
 */
public abstract class PersistentObject {
	public abstract void readObject(ContainerNode node) throws Exception;

	public abstract void writeObject(ContainerNode node) throws Exception;
}
